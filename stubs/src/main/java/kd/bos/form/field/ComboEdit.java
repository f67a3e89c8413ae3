package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the edit control of a combo field; its items can be replaced at run time.
 */
public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** Replaces the items the client offers. */
    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
        if (clientViewProxy != null) {
            List<String> items = new ArrayList<>();
            for (ComboItem item : this.comboItems) {
                items.add(item.toString());
            }
            clientViewProxy.setFieldProperty(key, "comboItems", items);
        }
    }
}
