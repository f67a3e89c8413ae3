/*
 * Converts an old DataRow into a LayoutGridRow and derives the row type from the source's rowType
 * string by substring matching. The target comes from convert(source), and the two-argument
 * convert sets only the row type.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.Locale;
import java.util.Map;

import kd.bos.metadata.print.control.DataRow;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridRow;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 数据表格行元数据转换：行类型标题行为 Normal，明细行为 Detail，合计行为 Statistic，分组行为 Group。
 */
public class DataRowConverter<S extends DataRow, T extends LayoutGridRow> extends BaseControlConverter<S, T> {

    @Override
    public Map<String, String> getConvertPairType() {
        return convertPair(DataRow.class, LayoutGridRow.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConvertResult<T> convert(S source) {
        return convert(source, new ConvertResult<>((T) new LayoutGridRow()));
    }

    @Override
    public ConvertResult<T> convert(S source, ConvertResult<T> convertResult) {
        // Lowercasing with Locale.ENGLISH keeps the matching independent of the default locale. A
        // null rowType becomes "" and therefore "Normal".
        String rowType = source.getRowType() == null ? "" : source.getRowType().toLowerCase(Locale.ENGLISH);
        String newType;
        // The order of checks decides mixed names. "GroupStat" lowercases to "groupstat", which is
        // caught by "stat" before "group" is tested, so it becomes Statistic.
        if (rowType.contains("detail")) {
            newType = "Detail";
        } else if (rowType.contains("stat")) {
            newType = "Statistic";
        } else if (rowType.contains("group")) {
            newType = "Group";
        } else {
            newType = "Normal";
        }
        convertResult.getTarget().setRowType(newType);
        return convertResult;
    }

    @Override
    public String getControlType() {
        return "LayoutGridRow";
    }
}
