/*
 * Serializable holder for a cached designer model: the model JSON together with the print
 * languages and rich-text setting it was built with.
 */
package kd.bos.print.business.control;

import java.io.Serializable;
import java.util.List;

/**
 * 缓存的设计器模型：模型 JSON，以及生成时的打印语言和富文本开关。
 */
public class ModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String data;
    private List<String> langs;
    /**
     * Kept as a string rather than a boolean, so callers compare text values.
     */
    private String enableRich;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<String> getLangs() {
        return langs;
    }

    public void setLangs(List<String> langs) {
        this.langs = langs;
    }

    public String getEnableRich() {
        return enableRich;
    }

    public void setEnableRich(String enableRich) {
        this.enableRich = enableRich;
    }
}
