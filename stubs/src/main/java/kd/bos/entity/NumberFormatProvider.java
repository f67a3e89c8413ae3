package kd.bos.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.DecimalProp;

/**
 * Host stand-in: the precision a list shows the numbers of a form's decimal fields with: the
 * field's scale, without thousands separators.
 */
public class NumberFormatProvider {

    private final MainEntityType entityType;
    /** The field of each name asked for, resolved once: the list asks for every number it shows. */
    private final Map<String, IDataEntityProperty> fields = new HashMap<>();

    public NumberFormatProvider(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * The number of the decimal field fieldName in the list row, with its precision; null when
     * the field is not a decimal field or the row has no value for it. The row holds the field
     * under its key or under a path ending in it ("entryentity.qty").
     */
    public NumberPrecision getFormatPrecision(String fieldName, DynamicObject row) {
        IDataEntityProperty prop = fields.computeIfAbsent(fieldName, f -> FilterField.create(entityType, f).getFieldProp());
        if (!(prop instanceof DecimalProp)) {
            return null;
        }
        Object value = null;
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (p.getName().equals(fieldName) || p.getName().endsWith("." + fieldName)) {
                value = row.get(p.getName());
                break;
            }
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        return new NumberPrecision(((DecimalProp) prop).getScale(), null, false, number);
    }
}
