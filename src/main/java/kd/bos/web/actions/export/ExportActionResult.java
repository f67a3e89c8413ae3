/*
 * Carries the outcome of an export request from the code that builds it to the code that answers.
 * It holds a success flag, an error text, and either a streaming workbook or a batch download
 * request for attachments. Readers check isSuccess first and then use whichever payload is set.
 */
package kd.bos.web.actions.export;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.fileservice.BatchDownloadRequest;

/**
 * 引出请求的结果：成功时带工作簿或附件打包请求（两者都没有时为空文件），失败时带错误信息。
 * 默认成功，由处理过程在失败时置为 false。
 */
public class ExportActionResult {

    private boolean success = true;

    private String error;

    private SXSSFWorkbook workbook;

    private BatchDownloadRequest attachRequest;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public SXSSFWorkbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(SXSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public BatchDownloadRequest getAttachRequest() {
        return attachRequest;
    }

    public void setAttachRequest(BatchDownloadRequest attachRequest) {
        this.attachRequest = attachRequest;
    }
}
