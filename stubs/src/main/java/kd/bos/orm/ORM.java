package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

/**
 * Host stand-in: the ORM over the host's one database (through kd.bos.db.DB), driven by the
 * entity definitions of EntityMetadataCache.
 * <ul>
 * <li>query: flat rows of the selected property paths (entries and references joined), one
 * property per selected path ("path" or "path as name");</li>
 * <li>load: whole objects: header, entries, sub-entries, multi-select links, and referenced
 * objects (typed by their RefEntityType);</li>
 * <li>save: writes objects back (header upserted, entries and links replaced).</li>
 * </ul>
 * Filters become parameterised SQL.
 */
public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    /** Flat rows, at most top of them (top &lt;= 0: all). */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        SqlPlan plan = new SqlPlan(EntityMetadataCache.getDataEntityType(entityName));
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        List<SqlPlan.Column> columns = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String item : selectFields.split(",")) {
            String field = item.trim();
            if (field.isEmpty()) {
                continue;
            }
            String name = field;
            String[] words = field.split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                field = words[0];
                name = words[2];
            } else if (words.length == 2) {
                field = words[0];
                name = words[1];
            }
            if (rowType.getProperty(name) != null) {
                continue;
            }
            SqlPlan.Column column = plan.resolve(field);
            DynamicSimpleProperty p = new DynamicSimpleProperty();
            p.setName(name);
            p.setAlias("c" + columns.size());
            if (column.property instanceof ISimpleProperty) {
                p.setDbType(((ISimpleProperty) column.property).getDbType());
            }
            if ("id".equals(field)) {
                rowType.setPrimaryKey(p);
            } else {
                rowType.registerProperty(p);
            }
            select.append(columns.isEmpty() ? "" : ", ").append(column.sql).append(" AS ").append(p.getAlias());
            columns.add(column);
        }
        List<Object> params = new ArrayList<>();
        String where = where(plan, filters, params);
        String order = plan.orderBy(orderBys);
        StringBuilder sql = new StringBuilder("SELECT ").append(select).append(" FROM ").append(plan.from());
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> r : rows(sql.toString(), params)) {
            DynamicObject row = new DynamicObject(rowType);
            for (IDataEntityProperty p : rowType.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                int at = Integer.parseInt(dp.getAlias().substring(1));
                row.set(dp.getName(), Values.read(columns.get(at).property, r.get(dp.getAlias())));
            }
            result.add(row);
        }
        return result;
    }

    /** All flat rows that match, in no given order. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, 0);
    }

    /** All flat rows that match, in that order. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, 0);
    }

    /** The first flat row, or null. */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The flat rows as a data set. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject row : query(entityName, selectFields, filters, orderBys, top)) {
            rows.add(new Row() {
                @Override
                public String getString(String field) {
                    return row.getString(field);
                }

                @Override
                public Object get(int index) {
                    return row.get(row.getDynamicObjectType().getProperties().get(index).getName());
                }
            });
        }
        return DataSet.of(rows);
    }

    /** The flat rows as a data set; one row per header is what the host gives anyway. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, WithEntityEntryDistinctable distinctable) {
        // The distinctable argument is dropped here, so this overload returns the same rows as the
        // one without it. Where the selected paths include entry fields, the query joins the entry
        // tables, so a header can come back once per matching entry row. The platform ORM instead
        // takes this argument into account when deciding whether to collapse such rows.
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    /** The number of objects (headers) that match. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return selectIds(EntityMetadataCache.getDataEntityType(entityName), filters, null, 0).size();
    }

    /** The objects that match, whole, in the given order (top &lt;= 0: all). */
    public DynamicObject[] load(String entityName, QFilter[] filters, String orderBys, int top) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> ids = selectIds(main, filters, orderBys, top);
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        Map<Object, DynamicObject> objects = loadRows(main, main.getPrimaryKey().getAlias(), ids, null, null);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = objects.get(id);
            if (o != null) {
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** A new, empty object of the form (entries empty, booleans false). */
    public DynamicObject newDynamicObject(String entityName) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicSimpleProperty) {
                Object v = Values.read((DynamicProperty) p, null);
                if (v != null) {
                    o.set(p.getName(), v);
                }
            }
        }
        return o;
    }

    /** Writes the objects: a missing primary key gets a new one; entries and links are replaced. */
    public Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            saveRow((EntityType) o.getDynamicObjectType(), o, null, null);
        }
        return objects;
    }

    /** Deletes the objects with those primary keys: header, entries, sub-entries and links. */
    public int delete(String entityName, Object[] pks) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            if (pk != null) {
                keys.add(Values.read((DynamicProperty) main.getPrimaryKey(), pk));
            }
        }
        if (keys.isEmpty()) {
            return 0;
        }
        return deleteRows(main, main.getPrimaryKey().getAlias(), keys);
    }

    // ---------------------------------------------------------------- loading

    private List<Object> selectIds(MainEntityType main, QFilter[] filters, String orderBys, int top) {
        SqlPlan plan = new SqlPlan(main);
        List<Object> params = new ArrayList<>();
        String where = where(plan, filters, params);
        String order = plan.orderBy(orderBys);
        StringBuilder sql = new StringBuilder("SELECT ").append(plan.pk()).append(" AS c0");
        if (order != null) {
            sql.append(", ").append(order.replace(" DESC", ""));
        }
        sql.append(" FROM ").append(plan.from());
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        Set<Object> ids = new LinkedHashSet<>();
        DynamicProperty pk = (DynamicProperty) main.getPrimaryKey();
        for (Map<String, Object> r : rows(sql.toString(), params)) {
            ids.add(Values.read(pk, r.get("c0")));
            if (top > 0 && ids.size() >= top) {
                break;
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * Rows of the type whose column keyColumn is one of the keys, built with everything under
     * them; by primary key. For entries, each row is added to its parent's collection.
     */
    private Map<Object, DynamicObject> loadRows(DynamicObjectType type, String keyColumn, Collection<Object> keys,
            Map<Object, DynamicObject> parents, DynamicProperty parentPk) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return objects;
        }
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        List<Object> params = new ArrayList<>(keys);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(type.getAlias()).append(" WHERE ")
                .append(keyColumn).append(" IN (").append(marks(keys.size())).append(')');
        if (type.getProperty("seq") != null && type instanceof EntityType && ((EntityType) type).getParent() != null) {
            sql.append(" ORDER BY ").append(type.getProperty("seq").getAlias()).append(", ")
                    .append(pk.getAlias());
        } else if (parents != null) {
            sql.append(" ORDER BY ").append(pk.getAlias());
        }
        List<Object[]> refs = new ArrayList<>();
        for (Map<String, Object> r : rows(sql.toString(), params)) {
            DynamicObject o = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (dp instanceof BasedataProp) {
                    Object raw = r.get(lower(dp.getAlias()));
                    if (!Values.noRef(raw)) {
                        refs.add(new Object[] {o, dp, raw});
                    }
                } else if (!(dp instanceof DynamicCollectionProperty)) {
                    o.set(dp.getName(), Values.read(dp, r.get(lower(dp.getAlias()))));
                }
            }
            objects.put(o.getPkValue(), o);
            if (parents != null) {
                Object parentKey = Values.read(parentPk, r.get(lower(keyColumn)));
                DynamicObject parent = parents.get(parentKey);
                if (parent != null) {
                    parent.getDynamicObjectCollection(collectionOf(parent.getDynamicObjectType(), type)).add(o);
                }
            }
        }
        loadRefs(refs);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                loadRows(itemType, pk.getAlias(), objects.keySet(), objects, pk);
            }
        }
        return objects;
    }

    /** Sets the referenced objects, one query per referenced form. */
    private void loadRefs(List<Object[]> refs) {
        Map<String, List<Object[]>> byForm = new LinkedHashMap<>();
        for (Object[] ref : refs) {
            BasedataProp p = (BasedataProp) ref[1];
            String form = p instanceof ItemClassProp
                    ? ((DynamicObject) ref[0]).getString(((ItemClassProp) p).getTypePropName())
                    : p.getBaseEntityId();
            if (form != null && !form.trim().isEmpty()) {
                byForm.computeIfAbsent(form.trim(), k -> new ArrayList<>()).add(ref);
            }
        }
        for (Map.Entry<String, List<Object[]>> e : byForm.entrySet()) {
            DynamicObjectType refType = EntityMetadataCache.getRefEntityType(e.getKey());
            DynamicProperty pk = (DynamicProperty) refType.getPrimaryKey();
            Set<Object> keys = new LinkedHashSet<>();
            for (Object[] ref : e.getValue()) {
                keys.add(Values.read(pk, ref[2]));
            }
            Map<Object, DynamicObject> found = loadRows(refType, pk.getAlias(), keys, null, null);
            for (Object[] ref : e.getValue()) {
                ((DynamicObject) ref[0]).set(((DynamicProperty) ref[1]).getName(), found.get(Values.read(pk, ref[2])));
            }
        }
    }

    private static String collectionOf(DynamicObjectType parent, DynamicObjectType itemType) {
        for (IDataEntityProperty p : parent.getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() == itemType) {
                return p.getName();
            }
        }
        throw new IllegalStateException(itemType.getName() + " is not under " + parent.getName());
    }

    // ---------------------------------------------------------------- saving

    private void saveRow(DynamicObjectType type, DynamicObject o, String linkColumn, Object linkValue) {
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        Object id = o.getPkValue();
        if (Values.noRef(id)) {
            id = ((ISimpleProperty) pk).getDbType() == java.sql.Types.BIGINT ? (Object) DB.genLongId(type.getAlias())
                    : DB.genStringId(type.getAlias());
            o.set(pk.getName(), id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (linkColumn != null) {
            columns.add(linkColumn);
            values.add(linkValue);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (!(dp instanceof DynamicCollectionProperty) && dp.getAlias() != null
                    && !columns.contains(dp.getAlias())) {
                Object value = o.get(dp.getName());
                if (value == null && dp instanceof BasedataProp && type.getProperty(dp.getName() + "_id") != null) {
                    value = o.get(dp.getName() + "_id");
                }
                columns.add(dp.getAlias());
                values.add(Values.write(dp, value));
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(type.getAlias()).append(" (")
                .append(String.join(", ", columns)).append(") VALUES (").append(marks(columns.size()))
                .append(") ON DUPLICATE KEY UPDATE ");
        for (int i = 0; i < columns.size(); i++) {
            String c = columns.get(i);
            sql.append(i == 0 ? "" : ", ").append(c).append(" = VALUES(").append(c).append(')');
        }
        DB.execute(DBRoute.basedata, sql.toString(), values.toArray());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                deleteRows(itemType, pk.getAlias(), Collections.singletonList(id));
                int seq = 0;
                for (DynamicObject item : o.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    if (itemType.getProperty("seq") != null && Values.noRef(item.get("seq"))) {
                        item.set("seq", seq);
                    }
                    saveRow(itemType, item, pk.getAlias(), id);
                }
            }
        }
    }

    /** Deletes the rows whose link column holds one of the keys (and the rows under them); returns how many. */
    private int deleteRows(DynamicObjectType type, String linkColumn, List<Object> keys) {
        String pkColumn = type.getPrimaryKey().getAlias();
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> r : rows("SELECT " + pkColumn + " AS c0 FROM " + type.getAlias() + " WHERE "
                + linkColumn + " IN (" + marks(keys.size()) + ")", keys)) {
            ids.add(r.get("c0"));
        }
        if (ids.isEmpty()) {
            return 0;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                deleteRows(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), pkColumn, ids);
            }
        }
        return DB.execute(DBRoute.basedata, "DELETE FROM " + type.getAlias() + " WHERE " + pkColumn + " IN ("
                + marks(ids.size()) + ")", ids.toArray());
    }

    // ---------------------------------------------------------------- SQL

    private static String where(SqlPlan plan, QFilter[] filters, List<Object> params) {
        if (filters == null) {
            return null;
        }
        StringBuilder sql = new StringBuilder();
        for (QFilter f : filters) {
            if (f != null) {
                sql.append(sql.length() == 0 ? "" : " AND ").append(f.toSql(path -> plan.resolve(path).sql, params));
            }
        }
        return sql.length() == 0 ? null : sql.toString();
    }

    private static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static String lower(String column) {
        return column.toLowerCase(Locale.ROOT);
    }

    /** The rows of a query, each by lower-case column label. */
    private static List<Map<String, Object>> rows(String sql, List<Object> params) {
        return DB.queryRows(DBRoute.basedata, sql, params.toArray());
    }
}
