package kd.bos.print.core.data.datasource;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 打印数据源类型
 */
public enum DsType {

    /**
     * 主单据
     */
    MAIN("Main"),
    /**
     * 报表主数据
     */
    MAIN_REPORT("Report"),
    /**
     * 引入(关联)单据
     */
    REF("Ref"),
    /**
     * 单据体
     */
    ENTRY("Entry"),
    /**
     * 子单据体
     */
    SUBENTRY("Subentry"),
    /**
     * 插件自定义数据
     */
    CUSTOM("Custom"),
    /**
     * 系统变量
     */
    SYS("Sys"),
    /**
     * 公式
     */
    FORMULA("Formula"),
    /**
     * 附件面板
     */
    ATTACH("Attach"),
    /**
     * 审批记录
     */
    APPROVELINE("Approveline"),
    /**
     * 审批活动
     */
    APPROVEACTIVITY("Approveactivity");

    /**
     * The text a template control stores in its dsType, e.g. "Main" or "Subentry".
     */
    private final String code;

    DsType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Reads the dsType text of a template control. Case is ignored and both the stored code
     * ("Approveline") and the constant name ("APPROVELINE", "MAIN_REPORT") are accepted, so
     * "MainReport" also gives MAIN_REPORT. Blank or unknown text gives null.
     */
    public static DsType from(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        String text = code.trim();
        String plain = text.replace("_", "");
        for (DsType type : values()) {
            if (type.code.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)
                    || type.name().replace("_", "").equalsIgnoreCase(plain)) {
                return type;
            }
        }
        return null;
    }
}
