package kd.bos.entity.property;

/**
 * Host stand-in: a text field; a password field is never shown.
 */
public class TextProp extends FieldProp {

    private boolean password;

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }
}
