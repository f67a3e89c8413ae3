/*
 * Builds a report data source from the main entity looked up by entityNum, so only setEntityNum is
 * needed. The single node is a grid source with a fixed icon, and its Items list holds one field
 * node per top-level DynamicSimpleProperty, with no containers and no ViewName.
 */
package kd.bos.print.business.designer.datasource.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.print.business.designer.datasource.DsType;

/**
 * 报表数据源构造
 */
public class ReportDsBuilder extends SimpleDsBuilder {

    private MainEntityType mainEntityType;

    /**
     * Replaces the base init, which reads entityType; key and name come from the cached main
     * entity instead.
     */
    @Override
    public void init() {
        mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        key = mainEntityType.getName();
        name = mainEntityType.getDisplayName().toString();
        dsType = DsType.Report;
    }

    /**
     * 构建对象
     */
    @Override
    public Map<String, Object> build() {
        Map<String, Object> ds = super.build();
        // Overwrites the icon that super.build took from dsType.
        ds.put("Icon", "zhushujuyuan");
        ds.put("IsDataGridDs", Boolean.TRUE);
        Map<String, Object> tag = new HashMap<>();
        tag.put("Name", ResManager.loadKDString("主表", "PrintDataSourceUtil_0", PROJECT_NAME));
        tag.put("Color", "#FF991C");
        ds.put("Tag", tag);
        ds.put("Items", buildItems());
        return ds;
    }

    /**
     * 获取属性节点
     */
    @Override
    public List buildItems() {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();

        List<Object> nodes = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof DynamicSimpleProperty)) {
                continue;
            }
            // The empty prefix means these nodes get no ViewName.
            nodes.add(createFieldNode((DynamicSimpleProperty) property, ""));
        }
        return nodes;
    }
}
