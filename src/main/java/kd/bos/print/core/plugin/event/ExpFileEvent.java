package kd.bos.print.core.plugin.event;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 输出文件前事件：插件可以修改输出文件名
 */
@SdkPublic
public class ExpFileEvent implements Serializable {

    private String fileName;

    /**
     * 文件序号，从1开始
     */
    private int index;

    public ExpFileEvent(String fileName, int index) {
        this.fileName = fileName;
        this.index = index;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The ".pdf" suffix is added again when the new name lacks it.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getIndex() {
        return index;
    }
}
