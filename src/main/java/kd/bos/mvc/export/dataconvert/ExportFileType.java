package kd.bos.mvc.export.dataconvert;

/**
 * 引出文件的类型。
 */
public enum ExportFileType {

    /** Excel 工作簿（xlsx） */
    Excel
}
