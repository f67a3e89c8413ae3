package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * Host stand-in: a column of a mobile table, showing one field of the table's entry; its editor
 * description goes to the client.
 */
public class MobTableColumn extends Control {

    private String mobTableField;

    /** The entry field the column shows; the column's key unless set otherwise. */
    public String getMobTableField() {
        return mobTableField != null ? mobTableField : key;
    }

    public void setMobTableField(String mobTableField) {
        this.mobTableField = mobTableField;
    }

    /** The description of the column's editor for the client. */
    protected Map<String, Object> createEditor() {
        Map<String, Object> editor = new HashMap<>();
        editor.put("key", getKey());
        editor.put("field", getMobTableField());
        return editor;
    }
}
