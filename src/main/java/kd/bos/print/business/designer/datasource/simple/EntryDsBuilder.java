/*
 * Builds the node for one entry or subentry entity: init picks Subentry for a SubEntryType and
 * Entry otherwise, and build marks the result as a grid source (a subentry also as a sub-grid) and
 * fills Items with the entity's fields.
 */
package kd.bos.print.business.designer.datasource.simple;

import java.util.Map;

import kd.bos.entity.SubEntryType;
import kd.bos.print.business.designer.datasource.DsType;

/**
 * 分录数据源构造
 */
public class EntryDsBuilder extends SimpleDsBuilder {

    @Override
    public void init() {
        super.init();
        if (entityType instanceof SubEntryType) {
            dsType = DsType.Subentry;
        } else {
            dsType = DsType.Entry;
        }
    }

    @Override
    public Map<String, Object> build() {
        //主标签
        Map<String, Object> entryNode = super.build();
        if (dsType == DsType.Entry) {
            entryNode.put("IsDataGridDs", Boolean.TRUE);
        } else {
            entryNode.put("IsDataGridDs", Boolean.TRUE);
            entryNode.put("IsSubDataGridDs", Boolean.TRUE);
        }
        entryNode.put("Items", buildItems());
        return entryNode;
    }
}
