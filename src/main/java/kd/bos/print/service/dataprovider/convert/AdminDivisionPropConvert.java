/*
 * Shows an administrative-division value as its full name, or as NullField when no full name is
 * found.
 */
package kd.bos.print.service.dataprovider.convert;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.service.dataprovider.PropertyObject;

public class AdminDivisionPropConvert extends BaseConvert {
    @Override
    public Field convertToField(PropertyObject propObject){
        // The stored value is looked up by its text. Underscores become slashes, then only the
        // first slash becomes a space, so "A_B_C" becomes "A/B/C" and then "A B/C".
        Object fullname = ORMUtil.getAdminDivisionFullName(propObject.getValue().toString());
        if(StringUtils.isNotBlank(fullname)){
            String formatValue = fullname.toString().replace('_', '/');
            formatValue = formatValue.replaceFirst("/", " ");
            return new TextField(formatValue);
        }
        return NullField.get();
    }
}
