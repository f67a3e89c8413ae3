package kd.bos.dataentity;

/**
 * Host stand-in: a named SQL parameter with its java.sql.Types type. The same thing as
 * kd.bos.db.SqlParameter, so kd.bos.db.DB binds both.
 */
public class SqlParameter extends kd.bos.db.SqlParameter {

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
