package kd.bos.form;

/**
 * Host stand-in: a form view of the user's session (only what the print service asks of it).
 */
public interface IFormView {

    /** The parameters the view was opened with. */
    FormShowParameter getFormShowParameter();
}
