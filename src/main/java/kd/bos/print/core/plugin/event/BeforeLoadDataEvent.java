/*
 * Carries a data source and a row list to plug-ins before loading; a plug-in can raise the cancel
 * flag and supply its own rows in the list.
 */
package kd.bos.print.core.plugin.event;

import java.io.Serializable;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.sdk.annotation.SdkPublic;

/**
 * 加载数据前事件：插件可以取消加载并自己提供数据
 */
@SdkPublic
public class BeforeLoadDataEvent implements Serializable {

    private PrtDataSource dataSource;

    private List<DataRowSet> dataRowSets;

    /**
     * When set, the provider skips its query and returns getDataRowSets().
     */
    private boolean cancleLoadData;

    public BeforeLoadDataEvent(PrtDataSource dataSource, List<DataRowSet> dataRowSets) {
        this.dataSource = dataSource;
        this.dataRowSets = dataRowSets;
    }

    public PrtDataSource getDataSource() {
        return dataSource;
    }

    /**
     * 数据源名称
     */
    public String getDsName() {
        // Relies on a non-null data source, which the constructor does not check.
        return dataSource.getDsName();
    }

    public List<DataRowSet> getDataRowSets() {
        return dataRowSets;
    }

    /**
     * With the cancel flag set, this list is what getDataRowSets hands back; null is accepted.
     */
    public void setDataRowSets(List<DataRowSet> dataRowSets) {
        this.dataRowSets = dataRowSets;
    }

    public boolean isCancleLoadData() {
        return cancleLoadData;
    }

    /**
     * The flag starts false. Since the proxy passes one event object to every plug-in, a later
     * plug-in can clear a flag an earlier one set.
     */
    public void setCancleLoadData(boolean cancleLoadData) {
        this.cancleLoadData = cancleLoadData;
    }
}
