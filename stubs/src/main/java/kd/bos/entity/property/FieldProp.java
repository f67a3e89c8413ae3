package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Host stand-in: a field kept in one column of its entity's table.
 */
public class FieldProp extends DynamicSimpleProperty {

    /** The group of fields that compare alike in filters. */
    protected String compareGroupID;

    private boolean zeroShow;

    private String clientType;

    /** Whether a zero value is printed (else left blank). */
    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    /** How the client edits the value (e.g. "number" for digits kept as text), or null. */
    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /** The list column that shows this field under the given node of the field tree. */
    public Map<String, Object> createEntityTreeNode(EntityTreeNode parentEntityTreeNode) {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("Id", getName());
        col.put("Type", "ListColumnAp");
        return col;
    }
}
