/*
 * Turns a decimal property value into a DecimalField for printing, with zero display and scale
 * taken from the property. The ConvertParam overload then looks for a control field named by the
 * property: first on the current row, then on the header, then on the parent row when the current
 * row is a sub-entry. The object that field refers to can override the scale and add a currency
 * code and symbol. A unit control field supplies only its precision, while any other control field
 * supplies currency data through getDecimalControlInfo, and both paths end in deDesensitive before
 * returning.
 */
package kd.bos.print.service.dataprovider.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.service.dataprovider.PropertyObject;

public class DecimalPropConvert extends BaseConvert{

    /**
     * (无币种信息)
     * @param propObject
     * @return
     */
	@Override
	public Field convertToField(PropertyObject propObject) {
        // The value is cast straight to BigDecimal, and this overload sets no zero-display or
        // scale options on the field.
        Object value = propObject.getValue();
        return new DecimalField((BigDecimal)value);
	}

    /**
     * 转换成带币种信息的Field
     * @param convertParam
     * @return
     */
    @Override
    public Field convertToField(ConvertParam convertParam) {
        PropertyObject propObject = convertParam.getPropObject();
        DynamicObject curObj = convertParam.getCurObj();
        DynamicObject headerObj = convertParam.getHeaderObj();
        DynamicObject parentObj = convertParam.getParentObj();
        DynamicProperty property = propObject.getProperty();
        Object value = propObject.getValue();

        Field field = new DecimalField((BigDecimal) value);
        DecimalProp decimalProp = (DecimalProp) property;
        DecimalField decimalField=(DecimalField)field;
        decimalField.setShowZero(decimalProp.isZeroShow());
        // This scale is the fallback: it stands when no control field is configured or no control
        // object is found, so an amount with no currency keeps the user's default amount
        // precision.
        int defaultScale = getDefaultScale(decimalProp);
        decimalField.setScale(defaultScale);//小数默认保留位数

        //如果不存在币种控制字段
        String controlPropName = decimalProp.getControlPropName();
        // A blank name means there is no currency or unit control, so the field keeps the default
        // scale and only desensitisation runs.
        if(StringUtils.isBlank(controlPropName)){

            deDesensitive(convertParam,field);
            return field;
        }

        DynamicObject currencyObj = null;

        //先从当前分录findProperty
        DynamicObjectType entityType = curObj.getDynamicObjectType();
        // The lookup order matters: a control field on the current row wins over a header field of
        // the same name.
        DynamicProperty controlProp = entityType.getProperty(controlPropName);
        if (controlProp != null) {
            currencyObj = curObj.getDynamicObject(controlPropName);
        }
        else {
            //再从表头findProperty
            MainEntityType mainEntityType = (MainEntityType)headerObj.getDynamicObjectType();
            controlProp = mainEntityType.getProperty(controlPropName);
            if (controlProp != null) {
                currencyObj = headerObj.getDynamicObject(controlPropName);
            }
        }

        //如果不存在,看看主分录中是否有
        if (controlProp == null  && entityType instanceof SubEntryType ) {
            if(parentObj != null){
                //从主分录findProperty
                DynamicObjectType dataEntityType = parentObj.getDynamicObjectType();
                controlProp = dataEntityType.getProperty(controlPropName);
                if (controlProp != null) {
                    currencyObj = parentObj.getDynamicObject(controlPropName);
                }
            }
        }

        // Both a control property and a referenced object are needed; an empty control value
        // leaves the default scale in place.
        if(controlProp != null && currencyObj != null) {
            if (controlProp instanceof UnitProp) {
                // For a unit, the scale is the unit's precision, so a unit with precision 3 prints
                // 3 decimals, and no currency code or symbol is set.
                int precision = currencyObj.getInt("precision");
                decimalField.setScale(precision);
            } else {
                DecimalControlInfo info = getDecimalControlInfo(decimalProp,currencyObj);
                decimalField.setCode(info.code);
                decimalField.setSymbol(info.symbol);
                decimalField.setScale(info.scale);
            }
        }

        deDesensitive(convertParam,field);
        return field;
    }


    /**
     * Carries the currency code, symbol and scale that getDecimalControlInfo computes, for copying
     * onto the DecimalField.
     */
    private static class DecimalControlInfo{
	    private String symbol;
	    private String code;
	    private int scale;
    }


    /**
     * Reads the code, sign, amount precision and price precision from the currency object, filling
     * a blank code from the user's main currency format entry cs. PriceProp is tested first and
     * takes the price precision, AmountProp takes the amount precision, and any other property
     * keeps its own scale; for example, a currency with amtprecision 2 gives an AmountProp a scale
     * of 2.
     */
    private DecimalControlInfo getDecimalControlInfo(DecimalProp decimalProp,DynamicObject currencyObj){
        DecimalControlInfo info = new DecimalControlInfo();

        String code = currencyObj.getString("number");
        String symbol = currencyObj.getString("sign");
        int amountScale =currencyObj.getInt("amtprecision");
        int priceScale = currencyObj.getInt("priceprecision");

        if (StringUtils.isBlank(code)) {
            code = (String) FmtInfoUtils.getMainCurrencyFmt().get("cs");//若为空则取用户默认币种代码
        }
        info.code = code;
        info.symbol = symbol;

        if (StringUtils.isBlank(Integer.valueOf(amountScale))) {
            amountScale = (int) FmtInfoUtils.getMainCurrencyFmt().get("ap");//若为空则取用户默认金额精度
        }
        if (StringUtils.isBlank(Integer.valueOf(priceScale))) {
            priceScale = (int) FmtInfoUtils.getMainCurrencyFmt().get("pp");//若为空则取用户默认单价精度
        }
        if (decimalProp instanceof PriceProp) {
            info.scale = priceScale;
        }
        else if (decimalProp instanceof AmountProp) {
            info.scale = amountScale;
        }
        else if (decimalProp instanceof DecimalProp) {
            info.scale = decimalProp.getScale();
        }

        return info;
    }


    /**
     * 获取默认精度
     * @param decimalProp
     * @return
     */
	private int getDefaultScale(DecimalProp decimalProp) {
        // The value 2 survives only if decimalProp is null, because any DecimalProp matches the
        // last branch; price and amount properties use the user's main currency precisions pp and
        // ap.
        int scale = 2;
        if (decimalProp instanceof PriceProp) {
            scale = (int) FmtInfoUtils.getMainCurrencyFmt().get("pp");//取用户默认单价精度
        }
        else if (decimalProp instanceof AmountProp) {
            scale = (int) FmtInfoUtils.getMainCurrencyFmt().get("ap");//取用户默认金额精度
        }
        else if (decimalProp instanceof DecimalProp) {
            scale = decimalProp.getScale();
        }
        return scale;
	}


}
