package kd.bos.form;

/**
 * Host stand-in: the parameters a form view was opened with (only what the print service reads).
 */
public class FormShowParameter {

    /** The app the form was opened in. */
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
