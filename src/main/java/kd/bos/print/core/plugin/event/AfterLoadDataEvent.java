/*
 * Carries one data source and its loaded rows to plug-ins after loading; the row list can be
 * replaced through setDataRowSets.
 */
package kd.bos.print.core.plugin.event;

import java.io.Serializable;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.sdk.annotation.SdkPublic;

/**
 * 加载数据后事件：插件可以修改或替换加载的数据
 */
@SdkPublic
public class AfterLoadDataEvent implements Serializable {

    private PrtDataSource dataSource;

    private List<DataRowSet> dataRowSets;

    public AfterLoadDataEvent(PrtDataSource dataSource, List<DataRowSet> dataRowSets) {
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

    /**
     * The rows the provider returns.
     */
    public List<DataRowSet> getDataRowSets() {
        return dataRowSets;
    }

    /**
     * Replaces the list reference itself; null is accepted.
     */
    public void setDataRowSets(List<DataRowSet> dataRowSets) {
        this.dataRowSets = dataRowSets;
    }
}
