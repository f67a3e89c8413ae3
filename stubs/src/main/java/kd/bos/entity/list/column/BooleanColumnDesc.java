package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: a list column of a check box field; its value is a Boolean. The list shows it
 * with its titles for true and false (none set: the defaults) in show style 1, as a tick in 0.
 */
public class BooleanColumnDesc extends ColumnDesc {

    private int checkBoxItemShowStyle = 1;
    private Object oTitle;
    private Object xTitle;

    public BooleanColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object value = rawValue(row);
        if (value == null || value instanceof Boolean) {
            return value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public int getCheckBoxItemShowStyle() {
        return checkBoxItemShowStyle;
    }

    public void setCheckBoxItemShowStyle(int checkBoxItemShowStyle) {
        this.checkBoxItemShowStyle = checkBoxItemShowStyle;
    }

    /** The title of true, or null for the default. */
    public Object getOTitle() {
        return oTitle;
    }

    public void setOTitle(Object oTitle) {
        this.oTitle = oTitle;
    }

    /** The title of false, or null for the default. */
    public Object getXTitle() {
        return xTitle;
    }

    public void setXTitle(Object xTitle) {
        this.xTitle = xTitle;
    }
}
