/*
 * Event raised before a grid row is output, giving plugins field values, wrapped cells and a flag
 * to cancel that row. Which getField overload returns data depends on the constructor used. The
 * iterator constructor serves getField(fieldKey) on detail rows, and the data-helper constructor
 * serves getField(ds, fieldKey). The other overload then returns NullField.
 */
package kd.bos.print.core.plugin.event;

import java.io.Serializable;

import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.PdIterator;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BeforeOutputRowEvent implements Serializable {
    @SdkInternal
    private PdIterator iterator;
    @SdkInternal
    private IWidgetExecuteHelper.IDataHelper dataHelper;
    private AbstractPWGridRow gridRow = null;
    private boolean cancleOutput; // 取消行输出

    public BeforeOutputRowEvent(AbstractPWGridRow gridRow, IWidgetExecuteHelper.IDataHelper dataHelper) {
        this.gridRow = gridRow;
        this.dataHelper = dataHelper;
    }

    public BeforeOutputRowEvent(AbstractPWGridRow gridRow, PdIterator iterator) {
        this.gridRow = gridRow;
        this.iterator = iterator;
    }

    /**
     * get Field by key
     * 
     * Field也可能是动态的,每次使用都应从其上级接口中获取
     * 
     * @param fieldKey 字段标识
     */
    public Field getField(String fieldKey) {
        // Non-detail rows never consult the iterator, even when one was supplied.
        if (!isDetailRow()) {
            return NullField.get();
        }

        if (iterator == null) {
            return NullField.get();
        }
        return iterator.getField(fieldKey);
    }

    /**
     * Get the field value of the corresponding data source according to
     * the primary key value 强制功能使用,建议使用上面的getField(fieldkey)来获取字段值
     *
     * @param fieldKey 字段标识
     */
    public Field getField(String ds, String fieldKey) {
        // dataHelper is null when the event was built with an iterator.
        if (dataHelper == null) {
            return NullField.get();
        }
        return dataHelper.getFieldValue(ds, fieldKey);
    }

    /**
     * gridRow 的单元格数
     */
    public int getCellCount() {
        return gridRow.getCellCount();
    }
    
    /**
     * 判断是否为详情行
     */
    public boolean isDetailRow() {
        return (gridRow instanceof PWDetailRow);
    }

    /**
     * get Cell bo by index
     */
    public PWGridCellBo getCell(int idx) {
        AbstractPWGridCell cell = gridRow.getCell(idx);
        // A fresh wrapper is built on every call.
        return new PWGridCellBo(cell);
    }

    public boolean isCancleOutput() {
        return cancleOutput;
    }

    public void setCancleOutput(boolean cancleOutput) {
        // The flag starts false until a handler sets it.
        this.cancleOutput = cancleOutput;
    }

}
