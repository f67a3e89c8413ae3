/*
 * Event raised after a grid row has been output, giving plugins wrapped access to the row's cells
 * and a flag to cancel that row's output.
 */
package kd.bos.print.core.plugin.event;

import java.io.Serializable;

import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AfterOutputRowEvent implements Serializable {
    private AbstractPWGridRow gridRow = null;
    private boolean cancleOutput; // 取消行输出

    public AfterOutputRowEvent(AbstractPWGridRow gridRow) {
        this.gridRow = gridRow;
    }

    /**
     * get Cell bo by index
     */
    public PWGridCellBo getCell(int idx) {
        AbstractPWGridCell cell = gridRow.getCell(idx);
        // Each call builds a fresh wrapper over the cell at idx.
        return new PWGridCellBo(cell);
    }

    public boolean isCancleOutput() {
        return cancleOutput;
    }

    public void setCancleOutput(boolean cancleOutput) {
        this.cancleOutput = cancleOutput;
    }

}
