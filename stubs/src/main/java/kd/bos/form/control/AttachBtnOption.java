package kd.bos.form.control;

/**
 * Host stand-in: an extra operation button shown on each attachment (key and caption).
 */
public class AttachBtnOption {

    private String optKey;

    private String optName;

    public AttachBtnOption() {
    }

    public AttachBtnOption(String optKey, String optName) {
        this.optKey = optKey;
        this.optName = optName;
    }

    public String getOptKey() {
        return optKey;
    }

    public void setOptKey(String optKey) {
        this.optKey = optKey;
    }

    public String getOptName() {
        return optName;
    }

    public void setOptName(String optName) {
        this.optName = optName;
    }

    @Override
    public String toString() {
        return optKey + ":" + optName;
    }
}
