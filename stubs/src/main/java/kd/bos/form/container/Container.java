package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;

/**
 * Host stand-in: a control holding other controls (panel, grid with its columns ...).
 */
public class Container extends TipsSupport {

    protected List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void setItems(List<Control> items) {
        this.items = items;
    }
}
