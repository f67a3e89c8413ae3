package kd.bos.dataentity.metadata;

/**
 * Host stand-in: a property whose value is a collection of rows (an entry).
 */
public interface ICollectionProperty extends IDataEntityProperty {
}
