/*
 * Prints a multi-select basic-data value as the comma-joined names of the referenced records. The
 * collection's row type is scanned for its first basic-data property, each row's referenced object
 * is read through that property, and the object's name property supplies the text.
 */
package kd.bos.print.service.dataprovider.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.service.dataprovider.PropertyObject;

public class MulBasedataPropConvert extends BaseConvert {

	@Override
	public Field convertToField(PropertyObject propObject) {
        Object value = propObject.getValue();
        List<String> names=new ArrayList<>();
        DynamicObjectCollection mulObjs=(DynamicObjectCollection)value;
        IDataEntityProperty basedataProp=getBaseDataProp(mulObjs);
        // With no basic-data property in the row type the result is an empty text field, and an
        // empty collection gives the same.
        if(basedataProp!=null) {
        	BasedataEntityType basedataDT = (BasedataEntityType)((BasedataProp)basedataProp).getComplexType();
        	for(DynamicObject mulObj:mulObjs) {
	        	DynamicObject basedataObj=(DynamicObject)basedataProp.getValueFast(mulObj);
	        	if(basedataObj!=null) {
					// Rows with no referenced record or a null name are skipped, so three rows
					// where one reference is empty give two names, such as "A,B".
					IDataEntityProperty nameProp = basedataDT.findProperty(basedataDT.getNameProperty());
					Object nameObj = nameProp.getValue(basedataObj);
					String nameVal = nameObj == null ? null : nameObj.toString();
					if (nameVal == null) {
						continue;
					}
					names.add(nameVal);
		       }
        	}
        }
        return new TextField(String.join(",",names));
	}

	/**
	 * Returns the first BasedataProp in the order the row type lists its properties, or null if
	 * there is none.
	 */
	private IDataEntityProperty getBaseDataProp(DynamicObjectCollection mulObjs) {
		IDataEntityProperty basedataProp=null;
		for(IDataEntityProperty prop:mulObjs.getDynamicObjectType().getProperties()) {
			if (prop instanceof BasedataProp) {
				basedataProp=prop;
				break;
			}
		}
		return basedataProp;
	}

}
