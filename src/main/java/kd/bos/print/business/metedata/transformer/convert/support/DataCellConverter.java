/*
 * Converts an old data-grid cell into a LayoutGridCell. The inherited text conversion runs first,
 * and then the cell gets a sum statistic and an amount format on the same target. Separately,
 * dsConvert lets a field-bound cell with no data source of its own borrow its grid's data source.
 * It finds the grid through the context map "mapItems": the cell's parent is the row, and the
 * row's parent is the grid.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.DataCell;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridCell;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 数据表格单元格元数据转换。
 *
 * <pre>
 *   绑定字段而没有数据源的单元格取所在数据表格的数据源；
 *   合计单元格（cellType "stat"）合计；
 *   由单元格中唯一的金额并入的单元格（preScript 为该金额的 JSON）按金额的格式为数值。
 * </pre>
 */
public class DataCellConverter<S extends DataCell, T extends LayoutGridCell> extends AbstractTextConverter<S, T> {

    @Override
    public Map<String, String> getConvertPairType() {
        return convertPair(DataCell.class, LayoutGridCell.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T newTarget() {
        return (T) new LayoutGridCell();
    }

    @Override
    public ConvertResult<T> convert(S source, ConvertResult<T> convertResult) {
        // The inherited text conversion fills the result first. The steps below only adjust the
        // target it produced.
        super.convert(source, convertResult);
        T target = convertResult.getTarget();
        // The match is exact and case-sensitive. Any other cell type leaves the statistic type
        // untouched.
        if ("stat".equals(source.getCellType())) {
            target.setStatType("sum");
        }
        // Only a preScript that parses as JSON is read for its "format" key. Plain script text is
        // skipped.
        if (ConversionUtils.isJSONValid(source.getPreScript())) {
            JSONObject amount = JSON.parseObject(source.getPreScript());
            applyFormat(amount.getString("format"), target, true);
        }
        return convertResult;
    }

    @Override
    protected ConvertResult<T> dsConvert(S source, ConvertResult<T> convertResult, Map ctx) {
        // The cell is patched only if it binds a field and has a blank data source. A data source
        // set on the cell is always kept.
        if ("field".equals(source.getBindType()) && StringUtils.isNotBlank(source.getBindField())
                && StringUtils.isBlank(source.getDataSource())) {
            Map<String, BaseControl<?>> mapItems = (Map<String, BaseControl<?>>) ctx.get("mapItems");
            // This is a two-level lookup, cell to row and then row to grid. If mapItems is absent,
            // or either level is missing, grid stays null and the data source stays blank.
            BaseControl<?> row = mapItems == null ? null : mapItems.get(source.getParentId());
            BaseControl<?> grid = row == null ? null : mapItems.get(row.getParentId());
            if (grid != null) {
                // This writes to the source control itself, so the inherited dsConvert below sees
                // the borrowed data source.
                source.setDataSource(grid.getDataSource());
            }
        }
        return super.dsConvert(source, convertResult, ctx);
    }

    @Override
    public String getControlType() {
        return "LayoutGridCell";
    }
}
