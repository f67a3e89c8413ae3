package kd.bos.mvc.export;

/**
 * 引出所用模板的类型：引入模板（IMPT）或引出模板（EXPT）。
 */
public enum ExportModelTypeEnum {

    /** 引入模板：表头多行，供引入使用 */
    MODEL_FOR_IMPT,

    /** 引出模板：一行标题 */
    MODEL_FOR_EXPT
}
