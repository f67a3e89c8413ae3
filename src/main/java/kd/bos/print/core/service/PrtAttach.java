/*
 * Holds the result of one print task: the ids of the task, org, app, user and form, plus the
 * output files in the order they were added. Callers fill it through the setters and
 * addAttachDetail. addAttachDetail appends to the same list that getAttachDetail returns, so
 * changes made through either are seen by both. The outer class and the nested detail class are
 * both Serializable, and each has version 1.
 */
package kd.bos.print.core.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 打印结果：一次打印任务输出的文件
 */
public class PrtAttach implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;

    private String orgId;

    private String appId;

    private String userId;

    private String formId;

    /**
     * 输出文件，按输出顺序
     */
    private List<AttachDetail> attachDetail = new ArrayList<>();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * The live list.
     */
    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    public void addAttachDetail(AttachDetail detail) {
        // Appends at the end, which is what keeps output order. The detail's seq is left exactly
        // as the caller set it and is not checked against the detail's position.
        attachDetail.add(detail);
    }

    /**
     * 一个输出文件
     */
    public static class AttachDetail implements Serializable {

        /**
         * Versioned separately from the outer class, so each can be changed on its own.
         */
        private static final long serialVersionUID = 1L;

        private String fileName;

        /**
         * 文件存放路径，由附件服务保存后返回
         */
        private String filePath;

        /**
         * 文件来源，打印输出为 "B"
         */
        private String source;

        /**
         * 文件序号，从1开始
         */
        private int seq;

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

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public int getSeq() {
            return seq;
        }

        /**
         * Nothing here enforces the 1-based rule or ties seq to the detail's position in the outer
         * list.
         */
        public void setSeq(int seq) {
            this.seq = seq;
        }
    }
}
