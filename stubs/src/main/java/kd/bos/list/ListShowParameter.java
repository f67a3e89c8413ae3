package kd.bos.list;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormShowParameter;

/**
 * Host stand-in: the parameters of a list form: the bill form listed, whether it is opened to
 * pick rows (F7, lookup) and the user's list options.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private boolean lookUp;

    private boolean multiSelect = true;

    private ListUserOption listUserOption;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The user's list options, or null when the list uses the defaults. */
    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    @Override
    public String toString() {
        return super.toString() + " of " + billFormId + (lookUp ? " (lookup)" : "");
    }
}
