package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Host stand-in: the type of a data entity (a form, an entry, a query row).
 */
public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();

    /** The primary key property, or null. */
    ISimpleProperty getPrimaryKey();
}
