package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;

/**
 * Host stand-in: turns property paths of a form ("billno", "customer.number",
 * "entryentity.qty", or an entry field without its entry name) into SQL columns, joining the
 * entry and referenced tables they need (LEFT JOIN, each once). The header is alias h.
 */
final class SqlPlan {

    /** A resolved path: its SQL column and the property it ends on. */
    static final class Column {
        final String sql;
        final DynamicProperty property;

        Column(String sql, DynamicProperty property) {
            this.sql = sql;
            this.property = property;
        }
    }

    private final MainEntityType main;
    private final Map<String, String> aliases = new HashMap<>();
    private final StringBuilder joins = new StringBuilder();

    SqlPlan(MainEntityType main) {
        this.main = main;
    }

    /** "table h LEFT JOIN ..." for the joins made so far. */
    String from() {
        return main.getAlias() + " h" + joins;
    }

    String pk() {
        return "h." + main.getPrimaryKey().getAlias();
    }

    Column resolve(String path) {
        String[] segs = path.trim().split("\\.");
        DynamicObjectType type = main;
        String alias = "h";
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty p = type.getProperty(seg);
            if (p == null) {
                // property names are not case-sensitive in filters and select lists
                for (Object o : type.getProperties()) {
                    if (((DynamicProperty) o).getName().equalsIgnoreCase(seg)) {
                        p = (DynamicProperty) o;
                        break;
                    }
                }
            }
            if (p == null && i == 0) {
                // A field of an entry may be named without its entry.
                for (EntityType entity : main.getAllEntities().values()) {
                    if (entity != main && entity.getProperty(seg) != null) {
                        List<EntityType> chain = new ArrayList<>();
                        for (EntityType e = entity; e != null && e != main; e = e.getParent()) {
                            chain.add(0, e);
                        }
                        DynamicObjectType parent = main;
                        for (EntityType e : chain) {
                            prefix = prefix.isEmpty() ? e.getName() : prefix + "." + e.getName();
                            alias = joinEntry(prefix, alias, parent, e);
                            parent = e;
                        }
                        type = entity;
                        p = entity.getProperty(seg);
                        break;
                    }
                }
            }
            if (p == null) {
                throw new KDBizException(String.format("实体%s不存在属性%s（%s）", type.getName(), seg, path));
            }
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            if (p instanceof EntryProp) {
                EntityType entry = (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                alias = joinEntry(prefix, alias, type, entry);
                type = entry;
                if (last) {
                    return new Column(alias + "." + entry.getPrimaryKey().getAlias(),
                            (DynamicProperty) entry.getPrimaryKey());
                }
            } else if (p instanceof BasedataProp) {
                if (last) {
                    return new Column(alias + "." + p.getAlias(), p);
                }
                if (p instanceof ItemClassProp) {
                    throw new KDBizException("查询不支持多类别基础资料的下级属性：" + path);
                }
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                String refAlias = aliases.get(prefix);
                if (refAlias == null) {
                    refAlias = "j" + aliases.size();
                    aliases.put(prefix, refAlias);
                    joins.append(" LEFT JOIN ").append(ref.getAlias()).append(' ').append(refAlias).append(" ON ")
                            .append(refAlias).append('.').append(ref.getPrimaryKey().getAlias()).append(" = ")
                            .append(alias).append('.').append(p.getAlias());
                }
                alias = refAlias;
                type = ref;
            } else if (p instanceof DynamicCollectionProperty) {
                throw new KDBizException("查询不支持多选字段：" + path);
            } else {
                if (!last) {
                    throw new KDBizException(String.format("字段%s没有下级属性（%s）", seg, path));
                }
                return new Column(alias + "." + p.getAlias(), p);
            }
        }
        throw new KDBizException("无效的属性：" + path);
    }

    /** Joins an entry table to its parent's rows once; returns its alias. */
    private String joinEntry(String prefix, String parentAlias, DynamicObjectType parent, EntityType entry) {
        String alias = aliases.get(prefix);
        if (alias == null) {
            alias = "j" + aliases.size();
            aliases.put(prefix, alias);
            String link = parent.getPrimaryKey().getAlias();
            joins.append(" LEFT JOIN ").append(entry.getAlias()).append(' ').append(alias).append(" ON ")
                    .append(alias).append('.').append(link).append(" = ").append(parentAlias).append('.').append(link);
        }
        return alias;
    }

    /** "col1 DESC, col2" for an order text such as "id desc, billno"; blank gives null. */
    String orderBy(String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        for (String item : orderBys.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            if (sql.length() > 0) {
                sql.append(", ");
            }
            sql.append(resolve(words[0]).sql);
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                sql.append(" DESC");
            }
        }
        return sql.length() == 0 ? null : sql.toString();
    }
}
