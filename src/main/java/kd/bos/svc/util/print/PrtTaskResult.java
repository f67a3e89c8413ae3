/*
 * Holds one print task's owner data and its list of output files. forTask decides whether the
 * result is temporary; a temporary one starts from the result already cached, so new files are
 * appended to it. Callers then add attachments and save the result through the service helper.
 */
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印任务输出结果: the files one print task produced.
 */
public class PrtTaskResult {

    private String taskId;
    private String formId;
    private String appId;
    private String orgId;
    private String userId;
    private boolean temp;// 临时结果(只在缓存中)
    /**
     * Never null, because setAttach replaces null with an empty list, so addAttach always works.
     */
    private List<Attach> attach = new ArrayList<>();

    /**
     * 要保存的任务结果，文件追加在该任务已有的结果后面：任务ID不全是数字时为临时结果，缓存中的结果
     * 整体替换，先带上已有的文件；否则为新结果，表单中的结果追加明细，已有明细保留。
     */
    public static PrtTaskResult forTask(String taskId, String formId, String appId, String orgId, String userId) {
        // Temporary when the id is null, empty or has any non-digit. The empty check is needed
        // because an empty string passes allMatch. E.g. "102938" is not temporary and "tmp-1" is.
        boolean temp = taskId == null || taskId.isEmpty() || !taskId.chars().allMatch(Character::isDigit);
        // Only temporary results are read back from the cache; for a numeric id, a fresh object
        // holds just the new files.
        PrtTaskResult result = temp ? PrtTaskResultServiceHelper.getPrtResult(taskId, true) : null;
        if (result == null) {
            result = new PrtTaskResult();
        }
        // Owner fields are overwritten even on a cached result.
        result.setTaskId(taskId);
        result.setTemp(temp);
        result.setFormId(formId);
        result.setAppId(appId);
        result.setOrgId(orgId);
        result.setUserId(userId);
        return result;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    public List<Attach> getAttach() {
        return attach;
    }

    public void setAttach(List<Attach> attach) {
        this.attach = attach == null ? new ArrayList<>() : attach;
    }

    public void addAttach(Attach detail) {
        attach.add(detail);
    }

    /**
     * 输出的一个文件
     */
    public static class Attach {

        private String attachId;
        private String fileName;
        private String filePath;
        private String fileType;
        private String source;

        public String getAttachId() {
            return attachId;
        }

        public void setAttachId(String attachId) {
            this.attachId = attachId;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }
    }
}
