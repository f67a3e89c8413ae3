/*
 * Two sync states, each paired with the uppercase string that getValue returns for storage.
 */
package kd.bos.mservice.attachment;

/**
 * 单据文件关系的同步状态；value 存入 bos_bill_file_mapping.syncstatus。
 */
public enum SyncStatus {
    /** 同步中（占位记录） */
    ING("ING"),
    /** 同步成功 */
    Success("SUCCESS");

    private final String value;

    SyncStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
