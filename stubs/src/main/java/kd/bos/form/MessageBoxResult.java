package kd.bos.form;

/**
 * Host stand-in: how the user closed a confirmation box.
 */
public enum MessageBoxResult {
    Yes,
    No
}
