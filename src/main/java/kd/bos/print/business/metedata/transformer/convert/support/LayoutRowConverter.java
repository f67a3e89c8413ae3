/*
 * Converts an old LayoutRow into a LayoutGridRow with the row type fixed to "Normal". Unlike
 * DataRowConverter, nothing about the type is read from the source.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.Map;

import kd.bos.metadata.print.control.LayoutRow;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridRow;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 布局表格行元数据转换：普通行，高为行高。
 */
public class LayoutRowConverter<S extends LayoutRow, T extends LayoutGridRow> extends BaseControlConverter<S, T> {

    @Override
    public Map<String, String> getConvertPairType() {
        return convertPair(LayoutRow.class, LayoutGridRow.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConvertResult<T> convert(S source) {
        return convert(source, new ConvertResult<>((T) new LayoutGridRow()));
    }

    @Override
    public ConvertResult<T> convert(S source, ConvertResult<T> convertResult) {
        // Every layout row gets the same type, whatever the source row holds.
        convertResult.getTarget().setRowType("Normal");
        return convertResult;
    }

    @Override
    public String getControlType() {
        return "LayoutGridRow";
    }
}
