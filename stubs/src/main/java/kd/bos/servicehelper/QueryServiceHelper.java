package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: flat queries over a form's fields (entries and references joined) through the
 * ORM stand-in.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /** Flat rows of the selected fields ("path" or "path as name"). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return ORM.create().query(entityName, selectFields, filters, orderBys, 0);
    }

    /** The first matching flat row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().queryOne(entityName, selectFields, filters);
    }

    /** Whether an object of the form has that primary key. */
    public static boolean exists(String entityName, Object pk) {
        String pkName = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        return exists(entityName, new QFilter[] {new QFilter(pkName, "=", pk)});
    }

    /** Whether an object of the form matches the filters. */
    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.create().count(entityName, entityName, filters) > 0;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0);
    }

    /** The primary keys of the matching objects in the given order, each once (top &lt;= 0: all). */
    public static java.util.List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters,
            String orderBys, int top) {
        String pkName = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        java.util.LinkedHashSet<Object> pks = new java.util.LinkedHashSet<>();
        for (DynamicObject row : ORM.create().query(entityName, pkName, filters,
                orderBys == null || orderBys.trim().isEmpty() ? null : orderBys, 0)) {
            pks.add(row.getPkValue());
            if (top > 0 && pks.size() >= top) {
                break;
            }
        }
        return new java.util.ArrayList<>(pks);
    }
}
