/*
 * Passes loaded print data to a plugin under a data source name; the list can be edited in place
 * or replaced through setDataEntities.
 */
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 打印数据取出后事件参数：插件可修改或替换要打印的数据（如填写自定义字段的值）。
 */
public class CustomPrintDataEntitiesArgs {

    private final String dataSourceName;

    /**
     * Not final, unlike the name, so a caller must read it back after the event to see a
     * replacement.
     */
    private List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(String dataSourceName, List<DynamicObject> dataEntities) {
        this.dataSourceName = dataSourceName;
        this.dataEntities = dataEntities;
    }

    /**
     * 数据源（主实体标识）
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * 要打印的数据，每个为一张单据
     */
    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
