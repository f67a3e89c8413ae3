/*
 * Contract for data source node builders; build returns one node map and buildItems its child
 * field entries.
 */
package kd.bos.print.business.designer.datasource;

import java.util.List;
import java.util.Map;

/**
 * 数据源节点的构造：init 取得节点的标识、名称和类型，build 构造节点（含 Items），buildItems
 * 构造其字段节点。
 */
public interface IDsBuilder {

    void init();

    Map<String, Object> build();

    List buildItems();
}
