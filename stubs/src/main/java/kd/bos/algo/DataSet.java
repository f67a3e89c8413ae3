package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Host stand-in: the rows of a query, read once from first to last.
 */
public interface DataSet extends Iterator<Row>, AutoCloseable {

    @Override
    void close();

    /** Reads the rows that are left, one by one (a data set is iterable once, as in the platform). */
    default void forEach(java.util.function.Consumer<? super Row> action) {
        forEachRemaining(action);
    }

    /** True when no row is left to read (asked before reading: the query gave no rows). */
    default boolean isEmpty() {
        return !hasNext();
    }

    /** A join of this data set (left) with another (right), set up by on/select and run by finish (see JoinDataSet). */
    default JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** The rows of the list as a data set (closing it does nothing). */
    static DataSet of(List<Row> rows) {
        Iterator<Row> it = rows.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return it.next();
            }

            @Override
            public void close() {
            }
        };
    }
}
