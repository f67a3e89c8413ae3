package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/**
 * Host stand-in: the edit control of a base-data field. Clicking its button opens the F7 list of
 * the referenced entity, after the listeners could adjust (or cancel) it.
 */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    private String displayProp;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The display pattern of the value (tokens "number" and "name"); null shows the name. */
    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The user clicks the F7 button of the field (in the given entry row, -1 for the header). */
    public void click(int row) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(refEntity());
        param.setLookUp(true);
        param.setMultiSelect(this instanceof MulBasedataEdit);
        param.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, param, row);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        if (!e.isCancel()) {
            view.showForm(param);
        }
    }

    private String refEntity() {
        IDataEntityProperty p = getProperty();
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        if (p instanceof MulBasedataProp) {
            return ((MulBasedataProp) p).getBaseEntityId();
        }
        return null;
    }
}
