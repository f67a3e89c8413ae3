package kd.bos.entity;

/**
 * Host stand-in: the type of a query form. The definitions here never make one; it is there
 * for the callers' type checks.
 */
public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name) {
        super(name);
    }
}
