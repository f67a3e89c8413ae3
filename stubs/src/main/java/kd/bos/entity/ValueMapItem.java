package kd.bos.entity;

/**
 * Host stand-in: one item of a combo field: the stored value and its display name.
 */
public class ValueMapItem {

    private final String value;
    private final String name;

    public ValueMapItem(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
