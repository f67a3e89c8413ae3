package kd.bos.form.field;

/**
 * Host stand-in: the edit control of a field holding several base-data objects.
 */
public class MulBasedataEdit extends BasedataEdit {
}
