/*
 * Base for numeric fields, parameterised by the concrete subclass so that add and compareTo take
 * the same kind of field. It adds a showZero flag, default true, which DecimalField checks when
 * choosing what to print.
 */
package kd.bos.print.core.data.field;

public abstract class NumberField<T> extends Field<Number> implements Comparable<T> {
    private boolean showZero = Boolean.TRUE;

    public NumberField() {
    }

    public NumberField(Number value) {
        super(value);
    }

    @Override
    public Number getValue() {
        return super.getValue();
    }

    @Override
    public Class<?> getFieldType() {
        // Number is abstract, so under the exact class check in setValue no value would match;
        // each concrete subclass overrides this with its boxed type.
        return Number.class;
    }


    /**
     * 检查是否显示0值
     *
     * @return boolean 是否显示，默认为true
     */
    public boolean isShowZero() {
        return showZero;
    }

    /**
     * 设置是否显示0值
     *
     * @param showZero true:显示，false:不显示，默认为true
     */
    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    /**
     * 加法计算
     *
     * @param field 被加数
     */
    public abstract void add(T field);

    /**
     * 加法计算
     *
     * @param number 被加数
     */
    public abstract void addNum(Number number);

    /**
     * 归零
     */
    public abstract void setZero();

    @Override
    public NumberField copy() {
        // Field's copy does not carry showZero, so it is set here.
        NumberField copy = (NumberField) super.copy();
        copy.showZero = showZero;
        return copy;
    }
}
