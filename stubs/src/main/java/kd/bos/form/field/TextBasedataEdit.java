package kd.bos.form.field;

/**
 * Host stand-in: a base-data field edited as plain text (its value is the text itself).
 */
public class TextBasedataEdit extends BasedataEdit {
}
