/*
 * Holds one data entity per form in memory and tells its change listeners only of field value
 * changes. Adding, deleting or clearing entry rows fires none of the row events that the
 * platform's model sends through the same listener interface, so plug-in code that reacts to added
 * or deleted rows does not run under this stub.
 */
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Host stand-in: the data model of a form: one DynamicObject of the form's entity type
 * (EntityMetadataCache), its entries as DynamicObjectCollections; new objects and rows start with
 * the fields' defaults (yes/no false, numbers 0). Values set by key are converted
 * to the field's type (a base-data field takes the referenced object or its primary key, which
 * is loaded), and each change is told to the change listeners (the form's plug-ins).
 */
public class FormDataModel implements IDataModel {

    private final String entityId;

    private final MainEntityType type;

    private DynamicObject dataEntity;

    private final Map<String, Integer> currentRows = new HashMap<>();

    private final List<IDataModelChangeListener> changeListeners = new ArrayList<>();

    private final Map<Class<?>, Object> services = new HashMap<>();

    private boolean dataChanged;

    public FormDataModel(String entityId) {
        this.entityId = entityId;
        this.type = EntityMetadataCache.getDataEntityType(entityId);
        services.put(ModelEventProxy.class, new ModelEventProxy());
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        changeListeners.add(listener);
    }

    @Override
    public void createNewData() {
        dataEntity = newObject(type);
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk != null && pk.getDbType() == Types.BIGINT) {
            // a new object's long primary key is 0 until it is saved
            dataEntity.set(pk.getName(), 0L);
        }
        currentRows.clear();
        dataChanged = false;
    }

    /** Loads the stored object with that primary key (the form opened on an existing object). */
    public void load(Object pkValue) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(toPk(type, pkValue), entityId);
        if (obj == null) {
            throw new IllegalArgumentException("no " + entityId + " with primary key " + pkValue);
        }
        dataEntity = obj;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType refType, Object[] ids) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject obj = id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, refType.getName());
            if (obj != null) {
                result.put(obj.getPkValue(), obj);
            }
        }
        return result;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored, and the same object is returned either way; in the
     * platform the flag decides whether entry data is included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        for (EntityType entity : type.getAllEntities().values()) {
            DynamicProperty p = entity.getProperty(key);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        IDataEntityProperty prop = require(key);
        DynamicObject owner = owner(key, rowIndex);
        if (owner == null) {
            throw new IllegalArgumentException("entry " + prop.getParent().getName() + " has no row " + rowIndex);
        }
        Object oldValue = owner.get(key);
        Object newValue;
        if (prop instanceof MulBasedataProp && value instanceof Object[]) {
            // primary keys: the field sets its own rows (an attachment field: its attachments)
            oldValue = ((DynamicObjectCollection) oldValue).clone();
            ((MulBasedataProp) prop).setFieldValue(this, owner, value);
            newValue = owner.get(key);
        } else {
            newValue = convert(prop, value);
            owner.set(key, newValue);
        }
        if (prop instanceof BasedataProp && owner.getDataEntityType().getProperty(key + "_id") != null) {
            owner.set(key + "_id", newValue == null ? null : ((DynamicObject) newValue).getPkValue());
        }
        if (!Objects.equals(oldValue, newValue)) {
            dataChanged = true;
            int row = isHeader(prop) ? -1 : rowOf(owner, prop);
            PropertyChangedArgs e = new PropertyChangedArgs(this, prop, oldValue, newValue, row);
            for (IDataModelChangeListener l : new ArrayList<>(changeListeners)) {
                l.propertyChanged(e);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType entry = entry(entryKey);
        EntityType parent = entry.getParent();
        DynamicObject parentObj = parent == null || parent == type ? getDataEntity()
                : getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
        if (parentObj == null) {
            return new DynamicObjectCollection(entry, null);
        }
        return parentObj.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int count = getEntryRowCount(entryKey);
        if (row != null && row < count) {
            return row;
        }
        return count > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        EntityType entry = entry(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = newObject(entry);
            if (entry.getProperty("seq") != null) {
                row.set("seq", rows.size() + 1);
            }
            rows.add(row);
            indexes[i] = rows.size() - 1;
        }
        if (rowCount > 0) {
            dataChanged = true;
        }
        return indexes;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                dataChanged = true;
            }
        }
        renumber(rows);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        dataChanged |= !rows.isEmpty();
        rows.clear();
    }

    @Override
    public void clearNoDataRow() {
        clearNoDataRow(getDataEntity());
    }

    private void clearNoDataRow(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                rows.removeIf(this::isEmptyRow);
                renumber(rows);
                for (DynamicObject row : rows) {
                    clearNoDataRow(row);
                }
            }
        }
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the stand-in's client reads the model itself: nothing is cached apart
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        return (T) services.get(serviceType);
    }

    // ---------------------------------------------------------------- helpers

    /** A new object of the type with the fields' default values: yes/no false, numbers 0. */
    private static DynamicObject newObject(DynamicObjectType objectType) {
        DynamicObject obj = new DynamicObject(objectType);
        ISimpleProperty pk = objectType.getPrimaryKey();
        // Defaults come only from the column type: CHAR gets false, INTEGER 0, DECIMAL 0, and
        // other types stay unset. A default value configured on the field in the form's design is
        // not applied here, as it would be for the platform's new data.
        for (IDataEntityProperty p : objectType.getProperties()) {
            if (!(p instanceof DynamicSimpleProperty) || p == pk || p.getName().endsWith("_id")
                    || "seq".equals(p.getName())) {
                continue;
            }
            Object def = defaultValue(((DynamicSimpleProperty) p).getDbType());
            if (def != null) {
                obj.set(p.getName(), def);
            }
        }
        return obj;
    }

    private static Object defaultValue(int dbType) {
        switch (dbType) {
            case Types.CHAR:
                return Boolean.FALSE;
            case Types.INTEGER:
                return 0;
            case Types.DECIMAL:
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }

    private IDataEntityProperty require(String key) {
        IDataEntityProperty prop = getProperty(key);
        if (prop == null) {
            throw new IllegalArgumentException("form " + entityId + " has no field " + key);
        }
        return prop;
    }

    private boolean isHeader(IDataEntityProperty prop) {
        return prop.getParent() == null || prop.getParent() == type
                || type.getName().equals(prop.getParent().getName());
    }

    /** The object holding the field: the form's object, or the entry row (current row for -1). */
    private DynamicObject owner(String key, int rowIndex) {
        IDataEntityProperty prop = require(key);
        if (isHeader(prop)) {
            return getDataEntity();
        }
        String entryKey = prop.getParent().getName();
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entryKey) : rowIndex;
        return getEntryRowEntity(entryKey, row);
    }

    private int rowOf(DynamicObject row, IDataEntityProperty prop) {
        return getEntryEntity(prop.getParent().getName()).indexOf(row);
    }

    private EntityType entry(String entryKey) {
        EntityType entry = type.getAllEntities().get(entryKey);
        if (entry == null || entry == type) {
            throw new IllegalArgumentException("form " + entityId + " has no entry " + entryKey);
        }
        return entry;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDataEntityType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    private boolean isEmptyRow(DynamicObject row) {
        ISimpleProperty pk = row.getDataEntityType().getPrimaryKey();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ((pk != null && name.equals(pk.getName())) || "seq".equals(name)) {
                continue;
            }
            Object v = row.get(name);
            boolean isDefault = v == null || "".equals(v.toString()) || Boolean.FALSE.equals(v)
                    || (v instanceof Number && new BigDecimal(v.toString()).signum() == 0)
                    || (v instanceof Collection && ((Collection<?>) v).isEmpty());
            if (!isDefault) {
                return false;
            }
        }
        return true;
    }

    /** The value converted to the field's type (texts as given on a command line or in JSON). */
    private Object convert(IDataEntityProperty prop, Object value) {
        if (value == null || (value instanceof String && ((String) value).isEmpty() && !isText(prop))) {
            return value instanceof String && isText(prop) ? value : null;
        }
        if (prop instanceof BasedataProp) {
            return value instanceof DynamicObject ? value : reference(((BasedataProp) prop).getBaseEntityId(), value);
        }
        if (prop instanceof MulBasedataProp) {
            return mulReference((MulBasedataProp) prop, value);
        }
        if (prop instanceof MuliLangTextProp && !(value instanceof Map)) {
            OrmLocaleValue texts = new OrmLocaleValue();
            texts.put(Lang.get().name(), value.toString());
            return texts;
        }
        if (!(prop instanceof DynamicSimpleProperty)) {
            return value;
        }
        String text = value.toString().trim();
        switch (((DynamicSimpleProperty) prop).getDbType()) {
            case Types.BIGINT:
                return value instanceof Long ? value : Long.valueOf(text);
            case Types.INTEGER:
                return value instanceof Integer ? value : Integer.valueOf(text);
            case Types.DECIMAL:
                return value instanceof BigDecimal ? value : new BigDecimal(text);
            case Types.CHAR:
                return value instanceof Boolean ? value : "1".equals(text) || Boolean.parseBoolean(text);
            case Types.TIMESTAMP:
                return value instanceof Date ? value : date(text);
            default:
                return value instanceof String ? value : text;
        }
    }

    private static boolean isText(IDataEntityProperty prop) {
        return prop instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) prop).getDbType() == Types.VARCHAR;
    }

    private static Date date(String text) {
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                return f.parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    private static DynamicObject reference(String refEntity, Object pk) {
        Object key = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(
                toPk(EntityMetadataCache.getDataEntityType(refEntity), key), refEntity);
        if (obj == null) {
            throw new IllegalArgumentException("no " + refEntity + " with primary key " + key);
        }
        return obj;
    }

    /** The link rows of a multi-select base-data field for the objects (or keys) given. */
    private static DynamicObjectCollection mulReference(MulBasedataProp prop, Object value) {
        DynamicObjectType linkType = prop.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection links = new DynamicObjectCollection(linkType, null);
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : Arrays.asList(value.toString().split(","));
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == linkType) {
                links.add((DynamicObject) item);
                continue;
            }
            DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item
                    : reference(prop.getBaseEntityId(), item.toString().trim());
            DynamicObject link = new DynamicObject(linkType);
            link.set("fbasedataid", ref);
            if (linkType.getProperty("fbasedataid_id") != null) {
                link.set("fbasedataid_id", ref.getPkValue());
            }
            links.add(link);
        }
        return links;
    }

    /** A primary key value of the entity's key type. */
    private static Object toPk(DynamicObjectType entity, Object pk) {
        ISimpleProperty key = entity.getPrimaryKey();
        if (pk == null || key == null) {
            return pk;
        }
        if (key.getDbType() == Types.BIGINT) {
            return pk instanceof Long ? pk : Long.valueOf(pk.toString().trim());
        }
        return pk.toString();
    }
}
