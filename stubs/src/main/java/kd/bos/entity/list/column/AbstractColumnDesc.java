package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

/**
 * Host stand-in: how a list column reads its value from a list row (a flat row with a property
 * per list field key) and how the list shows it. The field prop holds the value; the source
 * field prop is the form's field the column comes from (the base-data field of "customer.name").
 */
public abstract class AbstractColumnDesc {

    private final String key;
    private final IDataEntityProperty fieldProp;
    private final IDataEntityProperty srcFieldProp;
    private FormatObject userFormat;

    protected AbstractColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        this.key = key;
        this.fieldProp = fieldProp;
        this.srcFieldProp = srcFieldProp;
    }

    /**
     * The description of the column of list field key, whose form field is srcFieldProp, in rows of
     * rowType. A key "field.property" of a base-data field gives a base-data column over the
     * referenced property's column.
     */
    public static AbstractColumnDesc create(String key, IDataEntityProperty srcFieldProp, DynamicObjectType rowType,
            String mainOrg, boolean specialFormat) {
        int dot = key == null ? -1 : key.indexOf('.');
        if (dot > 0 && (srcFieldProp instanceof BasedataProp || srcFieldProp instanceof MulBasedataProp)) {
            String ref = srcFieldProp instanceof BasedataProp ? ((BasedataProp) srcFieldProp).getBaseEntityId()
                    : ((MulBasedataProp) srcFieldProp).getBaseEntityId();
            MainEntityType refType = ref == null ? null : EntityMetadataCache.getDataEntityType(ref);
            String refName = key.substring(dot + 1);
            IDataEntityProperty refProp = refType == null ? null : refType.getAllFields().get(refName);
            // the referenced object's numbers are read from the object, which the row must hold
            AbstractColumnDesc inner = refProp instanceof DecimalProp && rowType != null
                    && rowType.getProperty(srcFieldProp.getName()) != null
                    ? new NumberColumnDesc(key, refProp, refProp) : of(key, refProp, refProp);
            return srcFieldProp instanceof MulBasedataProp ? new MulBaseDataColumnDesc(key, srcFieldProp, inner)
                    : new BaseDataColumnDesc(key, srcFieldProp, inner);
        }
        return of(key, srcFieldProp, srcFieldProp);
    }

    private static AbstractColumnDesc of(String key, IDataEntityProperty prop, IDataEntityProperty src) {
        if (prop instanceof ComboProp) {
            return new ComboColumnDesc(key, prop, src);
        }
        if (prop instanceof BooleanProp) {
            return new BooleanColumnDesc(key, prop, src);
        }
        if (prop instanceof TimeProp) {
            return new TimeColumnDesc(key, prop, src);
        }
        if (prop instanceof DateTimeProp) {
            return new DateTimeColumnDesc(key, prop, src);
        }
        if (prop instanceof AmountProp) {
            return new AmountColumnDesc(key, prop, src);
        }
        if (prop instanceof DecimalProp) {
            return new DecimalColumnDesc(key, prop, src);
        }
        if (prop instanceof IntegerProp) {
            return new IntegerColumnDesc(key, prop, src);
        }
        if (prop instanceof BigIntProp || prop instanceof LongProp) {
            return new BigIntColumnDesc(key, prop, src);
        }
        if (prop instanceof FlexProp) {
            return new FlexColumnDesc(key, prop, src);
        }
        if (prop instanceof IconProp) {
            return new IconColumnDesc(key, prop, src);
        }
        return new TextColumnDesc(key, prop, src);
    }

    /** The list field key. */
    public String getKey() {
        return key;
    }

    /** The property that holds the value. */
    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** The form's field the column comes from. */
    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public FormatObject getUserFormat() {
        return userFormat;
    }

    public void setUserFormat(FormatObject userFormat) {
        this.userFormat = userFormat;
    }

    /** The value of the column in the row (a multi-language text as the current language's text). */
    public Object getValue(DynamicObject row) {
        Object value = rawValue(row);
        return value instanceof ILocaleString ? value.toString() : value;
    }

    /** The row's value under the list field key, else under the field's own name; null when neither. */
    protected Object rawValue(DynamicObject row) {
        DynamicObjectType type = row.getDynamicObjectType();
        if (type.getProperty(key) != null) {
            return row.get(key);
        }
        if (fieldProp != null && type.getProperty(fieldProp.getName()) != null) {
            return row.get(fieldProp.getName());
        }
        return null;
    }

    /** The value as the list shows it: masked when the privacy centre masks the field in lists. */
    public Object getDesensitizeValue(String lang, DynamicObject row, Object value) {
        return PrivacyCenterServiceHelper.getDesensitizeValue(srcFieldProp != null ? srcFieldProp : fieldProp, lang,
                "LIST", row, value);
    }
}
