package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Host stand-in: one property of a data entity type.
 */
public interface IDataEntityProperty extends IMetadata {

    @Override
    String getName();

    /** The column (or, for a collection, the table) that holds the value. */
    String getAlias();

    /** The caption of the property, as users see it. */
    LocaleString getDisplayName();

    /** The type that holds this property. */
    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** Whether the property has no column of its own (every property here is stored). */
    default boolean isDbIgnore() {
        return false;
    }
}
