package kd.bos.entity.property;

/**
 * Host stand-in: a decimal field with its scale and, optionally, the field (currency or unit)
 * that controls its precision.
 */
public class DecimalProp extends FieldProp {

    private int scale = 2;
    private String controlPropName;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
