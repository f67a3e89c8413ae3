package kd.bos.db;

import java.sql.ResultSet;

/**
 * Host stand-in: turns the result set of a query into the caller's value.
 */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
