package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Host stand-in: reads whole business objects by primary key (there is no cache: the database
 * is read).
 */
public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** The objects of the type's entity with those primary keys, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pkValues, DynamicObjectType type) {
        if (pkValues == null || pkValues.length == 0) {
            return new LinkedHashMap<>();
        }
        String pkName = type.getPrimaryKey().getName();
        return BusinessDataServiceHelper.loadFromCache(type.getName(), pkName,
                new QFilter[] {new QFilter(pkName, "in", pkValues)}, null);
    }
}
