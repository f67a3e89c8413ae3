package kd.bos.dataentity.metadata;

/**
 * Host stand-in: one property of a data entity type.
 */
public interface IDataEntityProperty {

    String getName();

    /** The type that holds this property. */
    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);
}
