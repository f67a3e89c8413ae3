package kd.bos.entity.mulentities;

/**
 * Host stand-in: a field selected by a query form: its alias (the dotted property path, e.g.
 * "customer.name") and caption.
 */
public class QuerySelectField {

    private String alias;
    private String displayName;

    public QuerySelectField() {
    }

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
