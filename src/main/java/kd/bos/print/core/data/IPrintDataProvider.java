package kd.bos.print.core.data;

import java.util.List;

import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.plugin.PrintPluginProxy;

/**
 * 打印数据提供者：按数据源加载打印数据
 */
public interface IPrintDataProvider {

    /**
     * 加载数据源的数据，每张单据(或每行)一个数据行
     *
     * @param dataSource 数据源，带查询字段及过滤条件
     * @return 数据行
     */
    List<DataRowSet> getData(PrtDataSource dataSource);

    /**
     * 获取图片内容
     *
     * @param url 图片地址
     * @return 图片内容，取不到时为null
     */
    byte[] getImageByte(String url);

    /**
     * 设置打印插件代理，加载数据前后触发插件事件；null表示没有插件
     */
    void setPluginProxy(PrintPluginProxy pluginProxy);
}
