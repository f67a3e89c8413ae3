/*
 * Builds the data source for a query entity as a single main-table node whose Items follow the
 * query's select fields. buildItems first flattens the entity's header properties into a map keyed
 * by dotted path, then looks up each select field's alias in that map, and aliases with no match
 * are dropped. Matched fields become nodes keyed by the alias and named by the select field's
 * display name, while type, icon and InitAttr come from the property. entityType must be a
 * QueryEntityType, because the inherited buildItems() passes it to this override.
 */
package kd.bos.print.business.designer.datasource.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.util.StringUtils;

/**
 * 列表数据源构造
 */
public class QueryDsBuilder extends SimpleDsBuilder {

    @Override
    public void init() {
        super.init();
        dsType = DsType.Main;
    }

    @Override
    public Map<String, Object> build() {
        init();
        //主标签
        Map<String, Object> ds = super.build();

        Map<String, Object> tag = new HashMap<>();
        dsType = DsType.Main;
        tag.put("Name", ResManager.loadKDString("主表", "PrintDataSourceUtil_0", PROJECT_NAME));
        tag.put("Color", "#FF991C");
        ds.put("Tag", tag);

        //主表字段
        ds.put("Items", buildItems());

        return ds;
    }

    @Override
    protected List<Object> buildItems(IDataEntityType dataEntityType, String viewPrefix) {
        QueryEntityType queryEntityType = (QueryEntityType) dataEntityType;
        List<QuerySelectField> selectFields = queryEntityType.getSelectFields();

        // The empty prefix keeps top-level keys bare, e.g. a field b stays "b" while a field b
        // inside complex property a becomes "a.b".
        Map<String, IDataEntityProperty> allHeadField = getAllFieldKey("", queryEntityType);
        List<Object> nodes = new ArrayList<>(selectFields.size());
        for (QuerySelectField field : selectFields) {
            String key = field.getAlias();
            IDataEntityProperty property = allHeadField.get(key);
            if (property == null) {
                continue;
            }
            nodes.add(createFieldNode(field, property, viewPrefix));
        }
        return nodes;
    }

    /**
     * 获得所有主表字段属性
     */
    private Map<String, IDataEntityProperty> getAllFieldKey(String prefix, IDataEntityType dataEntityType) {
        // Walks the properties recursively; entries and join properties are skipped, so only
        // header fields can match a select alias, and simple, flex and multi-basedata fields map
        // their own path to themselves; a later duplicate key replaces an earlier one.
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        Map<String, IDataEntityProperty> propMap = new HashMap<>(16);
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp || property instanceof JoinProperty) {
                continue;
            }
            if (property instanceof FieldProp || property instanceof FlexProp || property instanceof MulBasedataProp) {
                propMap.put(prefix + property.getName(), property);
            } else if (property instanceof ItemClassProp) {
                ItemClassProp itemClassProp = (ItemClassProp) property;
                IDataEntityType complexType = itemClassProp.getComplexType();
                // With no referenced type there is nothing to key, so the property is left out.
                if (complexType == null) {
                    continue;
                }
                RefEntityType refEntityType = (RefEntityType) complexType;
                DynamicProperty numberProp = refEntityType.getProperty(refEntityType.getNumberProperty());
                propMap.put(prefix + itemClassProp.getName() + "." + numberProp.getName(), numberProp);
                DynamicProperty nameProp = refEntityType.getProperty(refEntityType.getNameProperty());
                propMap.put(prefix + itemClassProp.getName() + "." + nameProp.getName(), nameProp);
            } else if (property instanceof IComplexProperty) {
                IComplexProperty complexProperty = (IComplexProperty) property;
                String prefixName = "";
                if (StringUtils.isBlank(prefix)) {
                    prefixName = complexProperty.getName() + ".";
                } else {
                    prefixName = prefix + complexProperty.getName() + ".";
                }

                // Child keys come back already prefixed, e.g. complex a holding complex c holding
                // field d yields "a.c.d".
                Map<String, IDataEntityProperty> nodes = getAllFieldKey(prefixName, complexProperty.getComplexType());
                propMap.putAll(nodes);
            }
        }
        return propMap;
    }

    /**
     * Keyed by the alias so the node lines up with its select field; through buildItems() the
     * prefix is empty, so no ViewName is added.
     */
    private Map<String, Object> createFieldNode(QuerySelectField field, IDataEntityProperty property, String viewPrefix) {
        Map<String, Object> node = new HashMap<>();
        node.put("Key", field.getAlias());
        node.put("Type", getControlType(property));

        String name = field.getDisplayName();
        node.put("Name", name);
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(viewPrefix)) {
            node.put("ViewName", viewPrefix + "." + name);
        }
        node.put("IsField", Boolean.TRUE);
        setAttr(node, property);
        return node;
    }
}
