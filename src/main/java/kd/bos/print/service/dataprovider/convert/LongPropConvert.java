/*
 * Converts long and big-integer property values into a LongField and copies the property's
 * zero-display flag; the proxy uses it for both LongProp and BigIntProp.
 */
package kd.bos.print.service.dataprovider.convert;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.service.dataprovider.PropertyObject;

public class LongPropConvert extends BaseConvert{

	@Override
	public Field convertToField(PropertyObject propObject) {
        DynamicProperty property = propObject.getProperty();
        Object value = propObject.getValue();
        // Unlike the integer converter, this casts directly, so the value must already be a Long.
        Field field = new LongField((Long)value);
        ((LongField)field).setShowZero(((FieldProp)property).isZeroShow());
        return field;
	}

}
