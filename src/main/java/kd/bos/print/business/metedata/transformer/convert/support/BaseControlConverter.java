/*
 * Base for converting one old-template control into a new-template control. The context-aware
 * convert first fills a missing name. It then calls the subclass convert(source) to build the
 * target and fills common properties in convertCommon. Next it defaults the data source and runs
 * dsConvert, turning any runtime failure there into a manual-fix problem so that the control is
 * still kept. Subclasses supply the convert pair, both abstract convert overloads and the control
 * type, and override dsConvert when they bind data.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.DataCell;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.business.metedata.bean.MetaUpdatReport;
import kd.bos.print.business.metedata.transformer.convert.ConversionException;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 控件元数据转换：旧模板控件（S）到新模板控件（T）。
 *
 * <pre>
 *   convert(source) 建新控件并转换该类控件特有的属性；
 *   convert(source, ctx) 再转换公共属性（ID、标识、类型、名称、所在容器、序号、位置和大小，毫米），
 *   然后转换数据绑定（dsConvert）：绑定字段而没有数据源的控件（数据表格的单元格除外）绑定主数据源。
 *   数据绑定转换失败时，控件保留，结果中记一条需手工修复的问题。
 * </pre>
 *
 * @param <S> 旧模板控件
 * @param <T> 新模板控件
 */
public abstract class BaseControlConverter<S extends BaseControl, T extends Control> {

    /**
     * 转换对：sourceType 旧控件类名，targetType 新控件类名。
     */
    public abstract Map<String, String> getConvertPairType();

    public abstract ConvertResult<T> convert(S source);

    public abstract ConvertResult<T> convert(S source, ConvertResult<T> convertResult);

    /**
     * 新控件的类型（新模板中控件的 type）。
     */
    public abstract String getControlType();

    /**
     * 按模板转换的上下文转换控件。
     *
     * @param ctx 转换上下文（数据源 dataSourceInfo、数据标识 dataBaseInfo、控件 mapItems 等）
     */
    public ConvertResult<T> convert(S source, Map ctx) {
        // The name is written onto the caller's source control itself. The key is used unless it
        // is blank, in which case the id is used.
        if (source.getName() == null) {
            // 没有名称的控件以标识为名
            source.setName(new LocaleString(StringUtils.isNotBlank(source.getKey()) ? source.getKey() : source.getId()));
        }
        // Runs before convertCommon so that the subclass can preset key, type or name, which
        // convertCommon then keeps.
        ConvertResult<T> convertResult = convert(source);
        convertCommon(source, convertResult.getTarget());
        // This also writes to the source. When ctx has no dataBaseInfo, the data source is set to
        // null.
        if (StringUtils.isBlank(source.getDataSource()) && StringUtils.isNotBlank(source.getBindField())
                && !"text".equals(source.getBindType()) && !(source instanceof DataCell)) {
            // 旧模板中绑定字段而没有数据源的控件绑定主数据源（单据）的字段
            source.setDataSource((String) ctx.get("dataBaseInfo"));
        }
        try {
            dsConvert(source, convertResult, ctx);
        } catch (RuntimeException e) {
            // The message names the bind field, or the data source when no field is bound. A
            // reason is appended only for a KDBizException that has a message. Throwables that are
            // not RuntimeExceptions are not caught here.
            String field = StringUtils.isNotBlank(source.getBindField()) ? source.getBindField() : source.getDataSource();
            // 数据源或字段在表单中找不到时没有说明
            String reason = e instanceof KDBizException && e.getMessage() != null ? "（" + e.getMessage() + "）" : "";
            convertResult.addError(new ConversionException(source.toString(), "数据绑定", MetaUpdatReport.MANUAL,
                    "需在新模板中重新绑定数据", "数据绑定转换失败：" + (field == null ? "" : field) + reason, 1));
        }
        return convertResult;
    }

    /**
     * 数据绑定的转换；不绑定数据的控件没有。
     */
    protected ConvertResult<T> dsConvert(S source, ConvertResult<T> convertResult, Map ctx) {
        return convertResult;
    }

    /**
     * 公共属性；该类控件已转换的标识、类型和名称保留。
     */
    protected void convertCommon(S source, T target) {
        // Id, parent id and index are always copied. Key, type and name only fill gaps the
        // subclass left.
        target.setId(source.getId());
        if (target.getKey() == null) {
            target.setKey(source.getKey());
        }
        if (target.getType() == null) {
            target.setType(getControlType());
        }
        if (target.getName() == null) {
            target.setName(ConversionUtils.getNameByLocaleString(source.getName()));
        }
        target.setParentId(source.getParentId());
        target.setIndex(source.getIndex());
        // A null source value leaves the target untouched. Unparseable text becomes 0; for example
        // "2cm" gives 20 and "abc" gives 0.
        if (source.getX() != null) {
            target.setX(ConversionUtils.getNumByLocaleString(source.getX()));
        }
        if (source.getY() != null) {
            target.setY(ConversionUtils.getNumByLocaleString(source.getY()));
        }
        if (source.getWidth() != null) {
            target.setWidth(ConversionUtils.getNumByLocaleString(source.getWidth()));
        }
        if (source.getHeight() != null) {
            target.setHeight(ConversionUtils.getNumByLocaleString(source.getHeight()));
        }
    }

    /**
     * 转换对。
     */
    protected static Map<String, String> convertPair(Class<?> sourceType, Class<?> targetType) {
        // Returns a new map on each call with exactly the keys sourceType and targetType, each
        // holding a fully qualified class name.
        Map<String, String> convertPair = new java.util.HashMap<>(2);
        convertPair.put("sourceType", sourceType.getName());
        convertPair.put("targetType", targetType.getName());
        return convertPair;
    }
}
