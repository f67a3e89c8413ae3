package kd.bos.form;

/**
 * Host stand-in: the buttons of a confirmation box.
 */
public enum MessageBoxOptions {
    OKCancel
}
