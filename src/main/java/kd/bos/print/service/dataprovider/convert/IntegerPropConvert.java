/*
 * Converts an integer property value into an IntegerField that carries the property's zero-display
 * setting.
 */
package kd.bos.print.service.dataprovider.convert;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.service.dataprovider.PropertyObject;

public class IntegerPropConvert extends BaseConvert{

	@Override
	public Field convertToField(PropertyObject propObject) {
        DynamicProperty property = propObject.getProperty();
        Object value = propObject.getValue();
        // Parsing the string form accepts any value whose toString is a decimal integer, such as
        // 42 or "42"; text outside the int range throws NumberFormatException.
        Field field = new IntegerField(Integer.parseInt(value.toString()));
        ((IntegerField)field).setShowZero(((FieldProp)property).isZeroShow());
        return field;
	}

}
