package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * Host stand-in: a property kept in one column of its type's table.
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    private int dbType = Types.VARCHAR;

    @Override
    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }
}
