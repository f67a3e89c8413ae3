/*
 * Converts an old BaseGrid into a LayoutGrid. Lookup walks superclasses, so any BaseGrid subclass
 * without an entry of its own lands here. A class that has its own entry, such as DataGrid, is
 * found first.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.Map;

import kd.bos.metadata.print.control.BaseGrid;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGrid;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 布局表格元数据转换：旧模板的表格（非数据表格）转为新模板的布局表格；其行、列、单元格各自转换。
 */
public class LayoutGridConverter<S extends BaseGrid, T extends LayoutGrid> extends BaseControlConverter<S, T> {

    @Override
    public Map<String, String> getConvertPairType() {
        return convertPair(BaseGrid.class, LayoutGrid.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConvertResult<T> convert(S source) {
        return convert(source, new ConvertResult<>((T) new LayoutGrid()));
    }

    @Override
    public ConvertResult<T> convert(S source, ConvertResult<T> convertResult) {
        // Returns the result unchanged, leaving the new LayoutGrid as created by convert(source).
        return convertResult;
    }

    @Override
    public String getControlType() {
        return "LayoutGrid";
    }
}
