/*
 * Wraps a picture property's value, cast directly to String, in an ImageField for printing.
 */
package kd.bos.print.service.dataprovider.convert;

import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.service.dataprovider.PropertyObject;

public class PicturePropConvert extends BaseConvert {

	@Override
	public Field convertToField(PropertyObject propObject) {
        Object value = propObject.getValue();
        return new ImageField((String)value);
	}

}
