package kd.bos.form;

/**
 * Host stand-in: where a form is shown.
 */
public enum ShowType {
    /** A modal dialog over the current page. */
    Modal,
    /** A new tab of the main page. */
    MainNewTabPage
}
