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
}
