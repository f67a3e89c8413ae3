package kd.bos.form.field;

/**
 * Host stand-in: the edit control of an organisation field.
 */
public class OrgEdit extends BasedataEdit {
}
