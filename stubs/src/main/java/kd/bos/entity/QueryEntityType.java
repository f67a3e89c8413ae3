package kd.bos.entity;

/**
 * Host stand-in: the type of a query form (definition type "query"): the fields of the form it
 * reads and the fields it selects.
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

    private final java.util.List<kd.bos.entity.mulentities.QuerySelectField> selectFields = new java.util.ArrayList<>();

    /** The fields the query selects, in their order (definition key "selectFields"). */
    public java.util.List<kd.bos.entity.mulentities.QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
