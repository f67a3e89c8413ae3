package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.lang.Lang;

/**
 * Host stand-in: converts column values to property values and back.
 */
final class Values {

    private Values() {
    }

    /** The property value of a column value read from the database. */
    static Object read(DynamicProperty p, Object raw) {
        if (raw == null) {
            return p instanceof BooleanProp ? Boolean.FALSE : null;
        }
        if (p instanceof BooleanProp) {
            String s = raw.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (p instanceof IntegerProp || p instanceof TimeProp) {
            return raw instanceof Number ? ((Number) raw).intValue() : Integer.valueOf(raw.toString().trim());
        }
        if (p instanceof DecimalProp) {
            return raw instanceof BigDecimal ? raw : new BigDecimal(raw.toString().trim());
        }
        if (p instanceof DateTimeProp) {
            return timestamp(raw);
        }
        if (p instanceof MuliLangTextProp) {
            return localeValue(raw.toString());
        }
        if (p instanceof ISimpleProperty) {
            int dbType = ((ISimpleProperty) p).getDbType();
            if (dbType == java.sql.Types.BIGINT) {
                return raw instanceof Number ? ((Number) raw).longValue() : Long.valueOf(raw.toString().trim());
            }
            if (dbType == java.sql.Types.VARCHAR || dbType == java.sql.Types.CHAR
                    || dbType == java.sql.Types.NVARCHAR) {
                return raw.toString();
            }
        }
        if (raw instanceof LocalDateTime || raw instanceof LocalDate) {
            return timestamp(raw);
        }
        return raw;
    }

    /** The column value of a property value, for writing. */
    static Object write(DynamicProperty p, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (p instanceof BooleanProp || value instanceof Boolean) {
            String s = value.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s) ? "1" : "0";
        }
        if (value instanceof ILocaleString) {
            // OrmLocaleValue or LocaleString: the texts by language, as JSON
            return JSON.toJSONString(value);
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** A reference column value that means "no reference": null, 0 or blank. */
    static boolean noRef(Object raw) {
        return raw == null || (raw instanceof Number && ((Number) raw).longValue() == 0L)
                || raw.toString().trim().isEmpty();
    }

    private static Timestamp timestamp(Object raw) {
        if (raw instanceof Timestamp) {
            return (Timestamp) raw;
        }
        if (raw instanceof Date) {
            return new Timestamp(((Date) raw).getTime());
        }
        if (raw instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) raw);
        }
        if (raw instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) raw).atStartOfDay());
        }
        return Timestamp.valueOf(raw.toString().trim());
    }

    /** A JSON object of texts by language, or one plain text for every language. */
    private static OrmLocaleValue localeValue(String text) {
        OrmLocaleValue value = new OrmLocaleValue();
        String t = text.trim();
        if (t.startsWith("{")) {
            for (Map.Entry<String, Object> e : JSONObject.parseObject(t).entrySet()) {
                value.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
        } else {
            for (Lang lang : Lang.values()) {
                value.put(lang.name(), text);
            }
        }
        return value;
    }
}
