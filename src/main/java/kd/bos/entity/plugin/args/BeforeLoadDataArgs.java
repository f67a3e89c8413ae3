/*
 * Carries a data source name, entity type and key list into a before-load plugin event, and a
 * cancel flag back out.
 */
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.MainEntityType;

/**
 * 打印取数前事件参数：插件可增删要打印的单据主键，或取消取数。
 */
public class BeforeLoadDataArgs {

    private final String dataSourceName;

    private final MainEntityType entityType;

    /**
     * Held by reference, not copied, so a plugin's edits through getPkIds reach the list the
     * caller passed in.
     */
    private final List<Object> pkIds;

    /**
     * False by default; only setCancel changes it.
     */
    private boolean cancel;

    public BeforeLoadDataArgs(String dataSourceName, MainEntityType entityType, List<Object> pkIds) {
        this.dataSourceName = dataSourceName;
        this.entityType = entityType;
        this.pkIds = pkIds;
    }

    /**
     * 数据源（主实体标识）
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /**
     * 要打印的单据主键，可修改
     */
    public List<Object> getPkIds() {
        return pkIds;
    }

    public boolean isCancel() {
        return cancel;
    }

    /**
     * 取消取数：不打印任何单据
     */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
