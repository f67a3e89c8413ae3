/*
 * Holds a map, which the no-argument constructor leaves null.
 */
package kd.bos.print.core.data.field;

import java.util.Map;

public class MapField extends Field<Map> {

    public MapField() {
        super();
    }

    public MapField(Map value) {
        super(value);
    }

    @Override
    public Class<?> getFieldType() {
        return Map.class;
    }

    @Override
    public void setValue(Map value) {
        this.value = value;
    }

    @Override
    public MapField copy() {
        return (MapField) super.copy();
    }
}
