/*
 * Renders a flex property as text using FlexValueFormatUtils' report display value, which is
 * computed from the whole current row and the property rather than from the raw value.
 */
package kd.bos.print.service.dataprovider.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.service.dataprovider.PropertyObject;

public class FlexPropConvert extends BaseConvert{

	@Override
	public Field convertToField(ConvertParam context) {
        DynamicObject curObj = context.getCurObj();
        PropertyObject propObject = context.getPropObject();
		DynamicProperty property = propObject.getProperty();

		// This converter needs the ConvertParam overload because the formatter reads the current
		// data object; the property is cast to FlexProp.
		String displayValue = FlexValueFormatUtils.getReportDisplayValue(curObj,(FlexProp) property);
        return new TextField(displayValue);
	}

}
