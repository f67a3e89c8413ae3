package kd.bos.dataentity.metadata;

/**
 * Host stand-in: a property kept in one column; the alias is the column name, the db type a
 * java.sql.Types value.
 */
public interface ISimpleProperty extends IDataEntityProperty {

    String getAlias();

    int getDbType();
}
