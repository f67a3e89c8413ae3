/*
 * Holds a merged column's settings; its list field key falls back to the control key, its type is
 * always 0 and its sequence type None.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.form.container.Container;

/**
 * Host stand-in: a list column merging the values of the columns it holds into one cell.
 */
public class MergeListColumn extends Container implements IListColumn {

    private String listFieldKey;

    private LocaleString caption;

    private Container parent;

    private int seq;

    private String textAlign = "default";

    private int visible = ViewCommonUtil.VISIBLE_IN_LIST | ViewCommonUtil.VISIBLE_IN_LOOKUP;

    @Override
    public String getListFieldKey() {
        return listFieldKey != null ? listFieldKey : key;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getColType() {
        return 0;
    }

    @Override
    public Container getParent() {
        return parent;
    }

    public void setParent(Container parent) {
        this.parent = parent;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public SeqColumnType getSeqColType() {
        return SeqColumnType.None;
    }

    @Override
    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public boolean isListColumnHidden(EntityType entityType, boolean isPC, boolean isLookUp) {
        return false;
    }
}
