/*
 * Shows a combo property as the item name looked up for its stored value, falling back to the raw
 * value text when the lookup is blank.
 */
package kd.bos.print.service.dataprovider.convert;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.ComboProp;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.service.dataprovider.PropertyObject;

public class ComboPropConvert extends BaseConvert {
	@Override
	public Field convertToField(PropertyObject propObject) {
		DynamicProperty property = propObject.getProperty();
        Object value = propObject.getValue();
        ComboProp comboProp = (ComboProp)property;
        // String.valueOf turns a stored 1 into "1" for the lookup and a null value into "null".
        String displayName = comboProp.getItemByName(String.valueOf(value));
		Field field;
        if(StringUtils.isNotBlank(displayName)){
        	field = new TextField(displayName);
        }else {
        	field = new TextField(String.valueOf(value));
        }
        return field;
	}
}
