/*
 * Supplies custom data sources with an empty row list that print plugins fill in.
 */
package kd.bos.print.service.dataprovider;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;

/**
 * 自定义数据源的数据提供者。自定义数据源的数据全部由打印插件提供：插件在加载数据前事件中取消加载并
 * 给出数据行，或在加载数据后事件中向数据行集合加入数据。此处不查询任何数据，只返回可由插件填充的空集合。
 */
public class CustomDataProvider extends BaseDataProvider {

    @Override
    public List<DataRowSet> getData(PrtDataSource dataSource) {
        // A new mutable list is made on every call, so rows added to one result never appear in
        // another.
        return new ArrayList<>(10);
    }
}
