package kd.bos.algo;

/**
 * Host stand-in: one row of a DataSet; fields by their name in the select list.
 */
public interface Row {

    String getString(String field);
}
