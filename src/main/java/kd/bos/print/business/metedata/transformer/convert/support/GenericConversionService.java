/*
 * Dispatches each old control to the converter registered for its class. The constructor creates
 * one instance of each of the 12 classes in CONVERTERS. Each instance is keyed by the "sourceType"
 * entry of its convert pair. getConverter looks it up by Class.getName, so the two must agree. If
 * no converter is found along the class chain, convert records an error in the context and returns
 * null, and callers must handle that null. Class loading also registers a LocaleValue converter in
 * the shared beanutils ConvertUtils registry.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.business.metedata.bean.MetaUpdatReport;
import kd.bos.print.business.metedata.transformer.MetaTransformer;
import kd.bos.print.business.metedata.transformer.convert.ConversionException;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 控件转换服务：按旧控件的类（没有该类的转换器时按其父类）选择转换器。
 */
public class GenericConversionService {

    /**
     * Each class needs a public no-argument constructor. If two classes declared the same source
     * type, the later one in this array would replace the earlier one in the map.
     */
    private static final Class<?>[] CONVERTERS = {LabelConverter.class, TextConverter.class, AmountConverter.class,
            BarcodeConverter.class, ImageConverter.class, DataGridConverter.class, LayoutGridConverter.class,
            LayoutColumnConverter.class, LayoutRowConverter.class, DataRowConverter.class, LayoutCellConverter.class,
            DataCellConverter.class};

    // 旧控件类名 -> 转换器
    private final Map<String, BaseControlConverter> converters = new HashMap<>(16);

    static {
        // 旧模板的多语言文本复制到新模板时转为多语言值
        ConvertUtils.register(new LocaleValueConverter(), LocaleValue.class);
    }

    @SuppressWarnings("deprecation")
    public GenericConversionService() throws InstantiationException, IllegalAccessException {
        for (Class<?> type : CONVERTERS) {
            // newInstance passes on any instantiation failure, so the constructor declares these
            // checked exceptions.
            BaseControlConverter converter = (BaseControlConverter) type.newInstance();
            converters.put((String) converter.getConvertPairType().get("sourceType"), converter);
        }
    }

    /**
     * 转换一个控件。不支持的控件不转换（返回 null），在上下文的 "error" 中记一条不可修复的问题。
     */
    @SuppressWarnings("unchecked")
    public ConvertResult convert(BaseControl source, Map ctx) {
        BaseControlConverter converter = getConverter(source.getClass());
        if (converter == null) {
            // The unsupported control is reported in ctx with level MetaUpdatReport.ERROR and the
            // hint to re-add it by hand. No target is produced.
            MetaTransformer.setError(new ConversionException(source.toString(), "控件不支持升级", MetaUpdatReport.ERROR,
                    "需在新模板中重新添加该控件", "控件类型不支持升级：" + source.getClass().getSimpleName(), 1), ctx);
            return null;
        }
        return converter.convert(source, ctx);
    }

    /**
     * 多语言文本（LocaleString）到多语言值（LocaleValue）的属性值转换。
     */
    private static class LocaleValueConverter implements Converter {

        @SuppressWarnings("unchecked")
        @Override
        public <T> T convert(Class<T> type, Object value) {
            // A LocaleString is turned into a LocaleValue by
            // ConversionUtils.getNameByLocaleString. A null or an existing LocaleValue passes
            // through unchanged.
            if (value instanceof LocaleString) {
                return (T) ConversionUtils.getNameByLocaleString((LocaleString) value);
            }
            if (value == null || value instanceof LocaleValue) {
                return (T) value;
            }
            // The beanutils ConversionException is fully qualified because the project's
            // ConversionException is imported under the same simple name.
            throw new org.apache.commons.beanutils.ConversionException("cannot convert " + value.getClass().getName() + " to LocaleValue");
        }
    }

    private BaseControlConverter getConverter(Class<?> type) {
        // The exact class is tried before its ancestors, so a more specific entry wins. For
        // example, a subclass of the old Text control with no entry of its own resolves to
        // TextConverter. The walk stops at Object, or at null for types with no superclass.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            BaseControlConverter converter = converters.get(c.getName());
            if (converter != null) {
                return converter;
            }
        }
        return null;
    }
}
