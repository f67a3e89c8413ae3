package kd.bos.mvc.export;

/**
 * 引出任务向进度界面反馈的进度：总数与已完成数、下载地址、引出日志、完成或失败。
 */
public interface ExportProgress {

    /** 总数 total 中已完成 complete */
    void feedbackProgress(int total, int complete);

    /** 引出文件的下载地址 */
    void feedbackFileUrl(String url);

    /** 引出日志（bos_exportlog）的主键 */
    void feedbackLogId(Object logId);

    /** 任务结束 */
    void complete();

    /** 任务失败，message 给用户看 */
    void fail(String message);
}
