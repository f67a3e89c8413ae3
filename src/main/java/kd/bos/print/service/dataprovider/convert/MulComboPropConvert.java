/*
 * Shows a multi-value combo field as the display names of its selected items, and falls back to
 * the raw stored string when no item matches.
 */
package kd.bos.print.service.dataprovider.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.service.dataprovider.PropertyObject;

/**
 * 多值下拉列表属性转换器
 */
public class MulComboPropConvert extends ComboPropConvert {
    @Override
    public Field convertToField(PropertyObject propObject) {
        DynamicProperty property = propObject.getProperty();
        Object value = propObject.getValue();
        MulComboProp comboProp = (MulComboProp)property;
        // The value is treated as a comma-separated list of item values and handed to
        // getItemByName as one string.
        String val = String.valueOf(value);
        String displayName = this.getItemByName(val,comboProp);

        Field field;
        // getItemByName returns an empty string when nothing matches, and then the raw string,
        // such as ",1,3,", is printed instead.
        if(StringUtils.isNotBlank(displayName)){
            field = new TextField(displayName);
        }else {
            field = new TextField(val);
        }
        return field;
    }



    /**
     * Splits name on commas and skips empty pieces, such as the leading and trailing ones in
     * ",1,3,". For each piece it adds the name of every combo item whose value equals it, so
     * duplicated item values add more than one name. Names are joined with commas in piece order,
     * so ",1,3," with items 1=Red and 3=Blue gives "Red,Blue".
     */
    public String getItemByName(String name, MulComboProp mulComboProp) {
        List<ValueMapItem> comboItems = mulComboProp.getComboItems();

        String[] items = name.split(",");
        List<String> itemNameList = new ArrayList<>();
        for (int i=0;i<items.length;i++) {
            String itemValue = items[i];
            if (StringUtils.isEmpty(itemValue)) {
                continue;
            }
            for(ValueMapItem valueMapItem : comboItems){
                if(StringUtils.equals(valueMapItem.getValue(),itemValue)){
                    itemNameList.add(valueMapItem.getName().toString());
                }
            }
        }
        return StringUtils.join(itemNameList.toArray(),",");
    }



}
