/*
 * Pairs each field kind with the code written into a field node's Type and TextFormat, and with an
 * icon name.
 */
package kd.bos.print.business.designer.datasource;

/**
 * 数据源字段的类型：编码为拖入设计器时的控件类型（Text、Image）或文本格式（Text、Number、Date、
 * Time），金额按数值格式。
 */
public enum FieldType {
    Text("Text", "wenben"),
    Image("Image", "tupian"),
    Attach("Attach", "fujian"),
    Date("Date", "riqi"),
    Time("Time", "shijian"),
    /**
     * Amount and Number share the code "Number", so a code alone cannot tell them apart.
     */
    Amount("Number", "jine"),
    Number("Number", "shuzhi");

    private final String code;
    private final String icon;

    FieldType(String code, String icon) {
        this.code = code;
        this.icon = icon;
    }

    public String getCode() {
        return code;
    }

    public String getIcon() {
        return icon;
    }
}
