package kd.bos.entity.datamodel;

/**
 * Host stand-in: a key with a value (a caption, or a nested KeyValue of a column group), extra
 * column information (column type, width, alignment) and a display order.
 */
public class KeyValue {

    public String key;

    public Object value;

    public Object[] extend;

    public Integer seq;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public KeyValue(String key, Object value, int seq) {
        this(key, value);
        this.seq = seq;
    }

    public KeyValue(String key, Object value, Object[] extend, int seq) {
        this(key, value, seq);
        this.extend = extend;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
