package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Host stand-in: copies of data entities.
 */
public final class OrmUtils {

    private OrmUtils() {
    }

    /**
     * A copy of the object: the same values, with its entries copied row by row (referenced
     * objects are shared, not copied).
     *
     * @param onlyDbProperty       copy only the properties kept in the database (all are, here)
     * @param clearPrimaryKeyValue leave the primary keys of the copy (and its rows) empty
     */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(type);
        String pkName = type.getPrimaryKey() == null ? null : type.getPrimaryKey().getName();
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(name)) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!(clearPrimaryKeyValue && name.equals(pkName))) {
                copy.set(name, dataEntity.get(name));
            }
        }
        return copy;
    }
}
