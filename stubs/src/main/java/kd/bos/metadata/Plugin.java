package kd.bos.metadata;

/**
 * Host stand-in: a plug-in registered on a form or print template: its class name (or script
 * number), its type (0 a Java class, 1 a script) and whether it is enabled.
 */
public class Plugin {

    private String className;

    private int type;

    private boolean enabled = true;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
