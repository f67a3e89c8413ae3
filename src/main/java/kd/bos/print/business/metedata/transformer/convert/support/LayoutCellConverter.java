/*
 * Converts an old LayoutCell into a LayoutGridCell with the shared text conversion, without the
 * statistic, format and data-source steps of DataCellConverter. The control type is the same
 * "LayoutGridCell" as DataCellConverter's, because both produce the same target class.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.Map;

import kd.bos.metadata.print.control.LayoutCell;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridCell;

/**
 * 布局表格单元格元数据转换：单元格的文本、样式和绑定；其中的控件各自转换，仍在该单元格中。
 */
public class LayoutCellConverter<S extends LayoutCell, T extends LayoutGridCell> extends AbstractTextConverter<S, T> {

    @Override
    public Map<String, String> getConvertPairType() {
        return convertPair(LayoutCell.class, LayoutGridCell.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected T newTarget() {
        return (T) new LayoutGridCell();
    }

    @Override
    public String getControlType() {
        return "LayoutGridCell";
    }
}
