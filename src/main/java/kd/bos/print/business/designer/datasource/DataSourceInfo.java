/*
 * Result bean of PrtDataSourceUtil.buildDataSource, holding the entity ID as passed, the resolved
 * form number and the list of data source node maps.
 */
package kd.bos.print.business.designer.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一个表单的数据源树：dataSource 为各数据源节点（主数据源在前，其 Items 中有单据体节点和字段节点），
 * 每个节点都有 DsType。
 */
public class DataSourceInfo {

    private String entityId;
    private String formId;
    /**
     * Starts empty, so a fresh instance never returns null here unless null is set; the setter
     * stores the given list itself.
     */
    private List<Map> dataSource = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<Map> getDataSource() {
        return dataSource;
    }

    public void setDataSource(List<Map> dataSource) {
        this.dataSource = dataSource;
    }
}
