/*
 * Builds the data-source tree for a bill: a main-table node whose Items list holds one node per
 * aliased entry entity, made by a reused EntryDsBuilder, followed by the header's own field nodes.
 * Entries that are not subentries record each of their subentry properties in SubEntryList as the
 * main entity name, a dot and the property name. entityType must be set to a MainEntityType before
 * build, or the cast below fails.
 */
package kd.bos.print.business.designer.datasource.simple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.print.business.designer.datasource.DsType;

/**
 * 单据数据源构造
 */
public class BillDsBuilder extends SimpleDsBuilder {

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
        List items = buildItems();
        ds.put("Items", items);

        MainEntityType mainEntityType = (MainEntityType) this.entityType;
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();

        List<Map<String, Object>> entryNodes = new ArrayList<>(10);
        // One builder serves every entry, because each build call re-runs init, which resets key,
        // name and dsType from the entity type just set.
        EntryDsBuilder builder = new EntryDsBuilder();
        Collection<EntityType> values = allEntities.values();
        for (EntityType entityType : values) {
            if (StringUtils.isBlank(entityType.getAlias())) {
                continue;
            }
            if (!(entityType instanceof EntryType)) {
                continue;
            }
            Map<String, Object> entryNode = builder.setEntityType(entityType).build();
            if (entityType instanceof EntryType && !(entityType instanceof SubEntryType)) {
                List<ICollectionProperty> collectionProperties = entityType.getProperties().getCollectionProperties(true);
                for (ICollectionProperty prop : collectionProperties) {
                    if (prop instanceof SubEntryProp) {
                        // The list is created on the first subentry property found, so an entry
                        // without subentries gets no SubEntryList key at all.
                        List<String> subEntryList = (List<String>) entryNode.getOrDefault("SubEntryList", new ArrayList<>());
                        subEntryList.add(mainEntityType.getName() + "." + prop.getName());
                        entryNode.put("SubEntryList", subEntryList);
                    }
                }
            }
            entryNodes.add(entryNode);
        }
        // Index 0 puts the entry nodes ahead of the header fields; ds already holds this same list
        // object, so no second put is needed.
        items.addAll(0, entryNodes);

        return ds;
    }

}
