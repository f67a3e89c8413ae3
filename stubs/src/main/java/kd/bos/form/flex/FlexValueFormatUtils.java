package kd.bos.form.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.FlexProp;

/**
 * Host stand-in: display texts of flex fields. Here a flex field holds one referenced object;
 * its display text is that object's "number name" (whichever of the two it has), else its key.
 */
public final class FlexValueFormatUtils {

    private FlexValueFormatUtils() {
    }

    public static String getReportDisplayValue(DynamicObject row, FlexProp prop) {
        Object value = row == null ? null : row.get(prop.getName());
        if (!(value instanceof DynamicObject)) {
            return value == null ? "" : value.toString();
        }
        DynamicObject ref = (DynamicObject) value;
        DynamicObjectType type = ref.getDynamicObjectType();
        String numberKey = "number";
        String nameKey = "name";
        if (type instanceof BasedataEntityType) {
            numberKey = ((BasedataEntityType) type).getNumberProperty();
            nameKey = ((BasedataEntityType) type).getNameProperty();
        }
        StringBuilder text = new StringBuilder();
        for (String key : new String[] {numberKey, nameKey}) {
            Object part = type.getProperty(key) == null ? null : ref.get(key);
            if (part != null && !part.toString().trim().isEmpty()) {
                text.append(text.length() == 0 ? "" : " ").append(part);
            }
        }
        if (text.length() == 0 && ref.getPkValue() != null) {
            text.append(ref.getPkValue());
        }
        return text.toString();
    }

    /**
     * The parts of a flex value in a list row, each as a map with its display text under "alias";
     * the row holds the value under basePropKey. The host's flex values have one part: the
     * referenced object, shown as in getReportDisplayValue.
     */
    public static java.util.List<java.util.Map<String, Object>> getListDisplayValue(DynamicObject row, FlexProp prop,
            String basePropKey) {
        java.util.List<java.util.Map<String, Object>> parts = new java.util.ArrayList<>();
        if (row == null || row.getDynamicObjectType().getProperty(basePropKey) == null) {
            return parts;
        }
        Object value = row.get(basePropKey);
        String text = value instanceof DynamicObject && basePropKey.equals(prop.getName())
                ? getReportDisplayValue(row, prop) : value == null ? "" : value.toString();
        java.util.Map<String, Object> part = new java.util.HashMap<>();
        part.put("alias", text);
        parts.add(part);
        return parts;
    }
}
