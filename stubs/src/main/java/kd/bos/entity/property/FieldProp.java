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

    /** Whether a zero value is printed (else left blank). */
    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    /** The list column that shows this field under the given node of the field tree. */
    public Map<String, Object> createEntityTreeNode(EntityTreeNode parentEntityTreeNode) {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("Id", getName());
        col.put("Type", "ListColumnAp");
        return col;
    }
}
