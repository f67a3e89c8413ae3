package kd.bos.form;

/**
 * Host stand-in: a form view shown on the mobile client.
 */
public interface IMobileView extends IFormView {
}
