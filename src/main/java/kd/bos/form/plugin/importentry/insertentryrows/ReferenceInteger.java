/*
 * Holds one int fixed at construction and returns it unchanged from getValue; there is no setter.
 */
package kd.bos.form.plugin.importentry.insertentryrows;

/**
 * 整数引用：把 Excel 行号作为一个对象传给各个校验方法，校验出错时按此行号记录日志。
 */
public class ReferenceInteger {

    private final int value;

    public ReferenceInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
