package kd.bos.entity;

/**
 * Host stand-in: the type of a query form. The definitions here never make one; it is there
 * for the callers' type checks.
 */
public class QueryEntityType extends BillEntityType {

    private MainEntityType mainEntityType;

    public QueryEntityType(String name) {
        super(name);
    }

    /** The form the query reads. */
    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }
}
