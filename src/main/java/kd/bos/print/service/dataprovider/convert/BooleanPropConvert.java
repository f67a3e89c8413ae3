/*
 * Converts a Boolean property value into a localized yes or no TextField.
 */
package kd.bos.print.service.dataprovider.convert;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.service.dataprovider.PropertyObject;

public class BooleanPropConvert extends BaseConvert {
	@Override
	public Field convertToField(PropertyObject propObject) {
		Object value = propObject.getValue();
        // The value is unboxed directly, so this converter expects a non-null Boolean.
        boolean flag = (Boolean)value;
		Field field;
        if(flag) {
        	field = new TextField(ResManager.loadKDString("是", "PrintDataHelper_0", "bos-print-service", new Object[0]));
        }else {
        	field = new TextField(ResManager.loadKDString("否", "PrintDataHelper_1", "bos-print-service", new Object[0]));
        }
		
        return field;
	}
    
}
