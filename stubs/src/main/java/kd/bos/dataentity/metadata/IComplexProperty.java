package kd.bos.dataentity.metadata;

/**
 * Host stand-in: a property whose value is another data entity (e.g. a base-data reference).
 */
public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
