/*
 * Pairs the old LayoutColumn with LayoutGridColumn and reports "LayoutGridColumn" as its control
 * type. convert(source) wraps a new LayoutGridColumn in a ConvertResult.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.Map;

import kd.bos.metadata.print.control.LayoutColumn;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridColumn;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 表格列元数据转换：序号为列号，宽为列宽。
 */
public class LayoutColumnConverter<S extends LayoutColumn, T extends LayoutGridColumn> extends BaseControlConverter<S, T> {

    @Override
    public Map<String, String> getConvertPairType() {
        return convertPair(LayoutColumn.class, LayoutGridColumn.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConvertResult<T> convert(S source) {
        return convert(source, new ConvertResult<>((T) new LayoutGridColumn()));
    }

    /**
     * Returns the given result as is, so the target keeps whatever its constructor and the base
     * class set.
     */
    @Override
    public ConvertResult<T> convert(S source, ConvertResult<T> convertResult) {
        return convertResult;
    }

    @Override
    public String getControlType() {
        return "LayoutGridColumn";
    }
}
