/*
 * Picks the text for the current print language from a multi-language value and returns it as a
 * TextField, or a NullField when the value or its entry for that language is null.
 */
package kd.bos.print.service.dataprovider.convert;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.print.api.PrintContext;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.service.dataprovider.PropertyObject;

public class MuliLangTextPropConvert extends BaseConvert {

	@Override
	public Field convertToField(PropertyObject propObject) {
        Object value = propObject.getValue();
        OrmLocaleValue ormLocaleValue = (OrmLocaleValue)value;
        Field field;
	    // The language comes from PrintContext for this print run, so the same value prints
	    // differently per language, and no other language is tried as a fallback.
	    if (ormLocaleValue != null && ormLocaleValue.get(PrintContext.get().getLang()) != null) {
            field=new TextField(ormLocaleValue.get(PrintContext.get().getLang()));
        } else {
            field = NullField.get();
        }
        return field;
	}

}
