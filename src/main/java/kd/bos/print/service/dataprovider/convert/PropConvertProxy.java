/*
 * Routes a property value to the converter registered for the property's class and returns the
 * resulting print field. Converters are created once in a static block and shared by all calls.
 * Both entry points return a NullField for a null value before any lookup. The PropertyObject
 * entry looks up the exact class only, while the ConvertParam entry walks up the superclasses
 * through getConvert; anything unmatched falls back to a plain BaseConvert.
 */
package kd.bos.print.service.dataprovider.convert;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.service.dataprovider.PropertyObject;

/**
 * 属性转换器代理
 */
public class PropConvertProxy {

    /**
     * The map is keyed by concrete property class, filled once at class load and only read
     * afterwards.
     */
    private  static Map<Class,BaseConvert>  convertMap=new HashMap<>();
    private  static  BaseConvert  defaultConvert=new BaseConvert();

    static {
        convertMap.put(AttachmentProp.class, new AttachmentPropConvert());
        convertMap.put(BooleanProp.class,new BooleanPropConvert());
        convertMap.put(ComboProp.class,new ComboPropConvert());
        convertMap.put(MulComboProp.class,new MulComboPropConvert());
        convertMap.put(DateTimeProp.class,new DateTimePropConvert());
        //时间属性转换器
        convertMap.put(TimeProp.class,new TimePropConvert());
        convertMap.put(DecimalProp.class,new DecimalPropConvert());
        //行政区域属性转换器
        convertMap.put(AdminDivisionProp.class, new AdminDivisionPropConvert());

        convertMap.put(FlexProp.class, new FlexPropConvert());
        convertMap.put(IntegerProp.class, new IntegerPropConvert());

        // One instance serves both long and big-int properties, which both convert to a LongField.
        LongPropConvert longPropConvert = new LongPropConvert();
        convertMap.put(LongProp.class, longPropConvert);
        convertMap.put(BigIntProp.class, longPropConvert);
        convertMap.put(MulBasedataProp.class, new MulBasedataPropConvert());
        convertMap.put(MuliLangTextProp.class, new MuliLangTextPropConvert());
        convertMap.put(PictureProp.class, new PicturePropConvert());
    }

    /**
     * 将对象值转换成统一的字段对象
     * @param propObject
     * @return
     */
    public  static  Field convertToField(PropertyObject propObject){
        DynamicProperty property = propObject.getProperty();
        Object value = propObject.getValue();
        if(value == null){
            return  NullField.get();
        }
        // This is an exact-class lookup, so a subclass of a registered property type gets the
        // default converter here, unlike on the ConvertParam path.
        BaseConvert convert = convertMap.get(property.getClass());
        if(convert == null){
            //当要转换的属性未定义时，直接将其值初始化为Field
            return defaultConvert.convertToField(propObject);
        }
        return convert.convertToField(propObject);
    }


    public  static  Field convertToField(ConvertParam convertParam){
        PropertyObject propObject = convertParam.getPropObject();
        Object value = propObject.getValue();
        if(value == null){
            return  NullField.get();
        }

        DynamicProperty property = propObject.getProperty();

        // Here a subclass of a registered type, for example of DecimalProp, still resolves to
        // DecimalPropConvert through the superclass search.
        BaseConvert convert = getConvert(property.getClass());

        if(convert == null){
            //当要转换的属性未定义时，直接将其值初始化为Field
            convert = defaultConvert;
        }
        //数据脱敏交由convert内处理
        return convert.convertToField(convertParam);
    }

    /**
     * Searches recursively up the class chain and returns null once the class is no longer a
     * DynamicProperty subtype, so the search stops past DynamicProperty itself at the latest.
     */
    private static BaseConvert getConvert(Class clazz) {
        if(clazz == null || !DynamicProperty.class.isAssignableFrom(clazz)){
            return null;
        }
        //先从当前属性类进行查找
        BaseConvert convert = convertMap.get(clazz);
        if(convert == null){
            //找不到再从父类获取
            Class superclass = clazz.getSuperclass();
            if(superclass != null){
                convert = getConvert(superclass);
            }
        }
        return convert;
    }

}
