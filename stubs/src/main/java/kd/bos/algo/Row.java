package kd.bos.algo;

/**
 * Host stand-in: one row of a DataSet; fields by their name in the select list.
 */
public interface Row {

    String getString(String field);

    /** The value of the field at that place of the select list (0 first). */
    default Object get(int index) {
        throw new UnsupportedOperationException("this row gives its fields by name only");
    }

    /** The field as a Long (null when empty). */
    default Long getLong(String field) {
        String v = getString(field);
        if (v == null || v.trim().isEmpty()) {
            return null;
        }
        return new java.math.BigDecimal(v.trim()).longValue();
    }
}
