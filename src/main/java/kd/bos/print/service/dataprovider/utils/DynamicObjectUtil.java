/*
 * Resolves a dotted field key against a business data object to the property and value that should
 * be printed, stepping into one referenced object per segment. A missing property yields an empty
 * text property, and a password text field yields a masked value. ItemClassProp values are wrapped
 * as text properties.
 */
package kd.bos.print.service.dataprovider.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.TextProp;
import kd.bos.print.service.dataprovider.PropertyObject;

public class DynamicObjectUtil {

	/**
	 * 根据字段key从业务数据对象中获取字段对象属性.<br/>
	 * 字段key可以用"."分隔多级，逐级从关联的数据对象中取值，例如：主表上的name字段、关联字段orgid.name等
	 */
	public static PropertyObject getPropObject(DynamicObject obj, String propKey) {
		// E.g. "orgid.name" splits into ["orgid", "name"] and is resolved starting at index 0.
		String[] props = propKey.split("\\.");
		return getPropObject(obj, props, 0);
	}

	/**
	 * 提取业务数据对象的字段配置属性
	 */
	private static PropertyObject getPropObject(DynamicObject obj, String[] props, int index) {
		String prop = props[index];
		DynamicProperty property = obj.getDynamicObjectType().getProperty(prop);
		if (property == null) {
			// 属性不存在时返回空的文本字段
			return new PropertyObject(new TextProp(), "");
		} else if (property instanceof TextProp && ((TextProp) property).isPassword()) {
			// The stored value is never read; the mask is returned instead.
			return new PropertyObject(new TextProp(), "******");
		}
		Object value = property.getValue(obj);
		if(prop == null) {
			return null;
		}
		// Descends only while the value is a DynamicObject, the property is not a FlexProp, and
		// segments remain. If orgid is null, "orgid.name" resolves to orgid's own property with a
		// null value.
		if (value instanceof DynamicObject && !(property instanceof FlexProp) && index + 1 < props.length) {
			return getPropObject((DynamicObject)value, props, ++index);
		} else if (property instanceof ItemClassProp) {
			// 动态属性的值按文本字段返回
			PropertyObject propertyObject;
			if(value == null) {
				propertyObject = new PropertyObject(new TextProp(), "");
			} else {
				propertyObject = new PropertyObject(new TextProp(), value);
			}
			return propertyObject;
		} else {
			// Also reached when segments remain but the value is not an object to descend into, so
			// the remaining segments are ignored.
			return new PropertyObject(property, value);
		}
	}
}
