package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * Host stand-in: saves business objects through the ORM stand-in (no save operation plug-ins
 * or validations run).
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return ORM.create().save(dataEntities);
    }

    /** Saves objects of the given type (the objects carry their type; the host needs no other). */
    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type,
            DynamicObject[] dataEntities) {
        return save(dataEntities);
    }
}
