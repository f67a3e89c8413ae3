package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: deletes business objects (header, entries and multi-select links) through the
 * ORM stand-in (no delete operation plug-ins or validations run).
 */
public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the objects of the entity with those primary keys; returns how many there were. */
    public static int delete(MainEntityType entityType, Object[] pks) {
        if (pks == null || pks.length == 0) {
            return 0;
        }
        return ORM.create().delete(entityType.getName(), pks);
    }

    /** Deletes the objects of the entity that match the filters; returns how many there were. */
    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : ORM.create().query(entityName, "id", filters, null, 0)) {
            pks.add(o.getPkValue());
        }
        return pks.isEmpty() ? 0 : ORM.create().delete(entityName, pks.toArray());
    }
}
