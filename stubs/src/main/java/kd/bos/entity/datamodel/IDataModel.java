package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * Host stand-in: the data model of an open form: one object of the form's entity type (its entries
 * as row collections), the field values read and written by key, and the entry rows.
 */
public interface IDataModel {

    /** The referenced objects of that type with the given primary keys, by primary key. */
    Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] ids);

    /** Starts a new, empty object of the form's entity. */
    void createNewData();

    DynamicObject getDataEntity();

    /** The form's object; the stand-in always holds its entries. */
    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    /** The field (or entry) of the form's entity with that key, or null. */
    IDataEntityProperty getProperty(String key);

    /** A header field's value, or an entry field's value in the entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    /** Sets a header field (or an entry field in the current row) and tells the listeners. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    /** Adds a new row to the entry; its index. */
    int createNewEntryRow(String entryKey);

    /** Adds rows to the entry; their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    /** Removes all rows of the entry. */
    void deleteEntryData(String entryKey);

    /** Removes the entry rows in which no field has a value (other than its default). */
    void clearNoDataRow();

    /** Refreshes what the client holds of the entry's rows. */
    void updateEntryCache(DynamicObjectCollection rows);

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    /** A service of the model (e.g. ModelEventProxy), or null. */
    <T> T getService(Class<T> type);
}
