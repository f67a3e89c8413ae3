package kd.bos.form;

/**
 * Host stand-in: helpers about the forms shown.
 */
public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    /** The business app of a shown form: the one it was opened in, else the form's own. */
    public static String getBizAppId(FormShowParameter parameter) {
        return parameter == null ? null : parameter.getServiceAppId();
    }
}
