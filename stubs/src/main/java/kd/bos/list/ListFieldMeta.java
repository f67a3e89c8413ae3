package kd.bos.list;

/**
 * Host stand-in: one list field used by a dynamic text column.
 */
public class ListFieldMeta {

    private String key;

    public ListFieldMeta() {
    }

    public ListFieldMeta(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
