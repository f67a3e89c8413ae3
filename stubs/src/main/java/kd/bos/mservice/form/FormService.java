package kd.bos.mservice.form;

/**
 * Host stand-in: the form metadata service, as the print helper asks it which app a form
 * belongs to.
 */
public interface FormService {

    /** The id of the app the form belongs to; null when the form is unknown. */
    String getAppId(String formId);
}
