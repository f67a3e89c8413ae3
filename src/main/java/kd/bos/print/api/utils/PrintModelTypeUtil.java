/*
 * Maps a form model type name to a print data type by exact, case-sensitive string comparisons.
 */
package kd.bos.print.api.utils;

/**
 * 表单模型类型与打印数据类型的对应.
 */
public class PrintModelTypeUtil {

    /**
     * 单据、基础资料 -> billForm; 列表 -> querylist; 报表 -> report; 其余 -> dynamic
     */
    public static String bosModelType2Print(String modelType) {
        if ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) {
            return "billForm";
        } else if ("QueryListModel".equals(modelType)) {
            return "querylist";
        } else if ("ReportFormModel".equals(modelType)) {
            return "report";
        }
        // A null or unrecognised model type ends here; each comparison is called on the literal,
        // so a null argument never throws.
        return "dynamic";
    }
}
