/*
 * Hands queried rows to a script plugin under a data source name; the script may edit the list or
 * replace it through setDataEntities, after which the getter returns the new list.
 */
package kd.bos.entity.print;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 脚本打印插件取数事件参数：携带查询出的数据，脚本可修改或替换。
 */
public class QueryDataEventArgs {

    private final String dataSourceName;

    private List<DynamicObject> dataEntities;

    public QueryDataEventArgs(String dataSourceName, List<DynamicObject> dataEntities) {
        this.dataSourceName = dataSourceName;
        this.dataEntities = dataEntities;
    }

    /**
     * 数据源
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
