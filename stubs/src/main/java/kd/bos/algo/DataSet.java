package kd.bos.algo;

import java.util.Iterator;

/**
 * Host stand-in: the rows of a query, read once from first to last.
 */
public interface DataSet extends Iterator<Row>, AutoCloseable {

    @Override
    void close();
}
