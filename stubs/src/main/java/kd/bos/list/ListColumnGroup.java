/*
 * Caption and visibility flags, by default visible in list and lookup.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

/**
 * Host stand-in: a group of list columns under a common caption.
 */
public class ListColumnGroup extends Container {

    private LocaleString name;

    private int visible = ViewCommonUtil.VISIBLE_IN_LIST | ViewCommonUtil.VISIBLE_IN_LOOKUP;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
