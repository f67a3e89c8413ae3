/*
 * Enumerates the data source kinds, each with an icon name that node builders put under a node's
 * "Icon".
 */
package kd.bos.print.business.designer.datasource;

/**
 * 设计器数据源的类型。编码与常量名相同（toString 亦然），模板中的 dsType 即此编码。
 */
public enum DsType {
    /** 主表（单据头） */
    Main("zhushujuyuan"),
    /** 单据体 */
    Entry("danjuti"),
    /** 子单据体 */
    Subentry("zidanjuti"),
    /** 引用的单据 */
    Ref("yinyongshujuyuan"),
    /** 工作流审批线路 */
    Approveline("shenpixianlu"),
    /** 报表 */
    Report("baobiao");

    /**
     * Icon resource name only; getCode returns the constant name and ignores this field.
     */
    private final String icon;

    DsType(String icon) {
        this.icon = icon;
    }

    public String getCode() {
        return name();
    }

    public String getIcon() {
        return icon;
    }
}
