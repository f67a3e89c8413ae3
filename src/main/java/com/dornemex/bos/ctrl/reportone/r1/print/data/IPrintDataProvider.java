/*
 * Declares the data source the print engine pulls from: loadData returns one package per document,
 * while the entity type, plugin proxy, page id and primary keys are set on it and read back when a
 * print model is built.
 */
package com.dornemex.bos.ctrl.reportone.r1.print.data;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PrintServicePluginProxy;

/**
 * 旧打印引擎的数据提供者：给出要打印的数据（每张单据一个数据包，含分录），取数前后触发打印插件。
 */
public interface IPrintDataProvider {

    /**
     * 取要打印的数据，每个数据包为一张单据（表头与分录）。
     *
     * @param useFields 模板用到的字段（"billno"、"entryentity.qty"），其中的下拉列表字段值换成名称
     * @return 数据包，按打印顺序
     */
    List<DynamicObject> loadData(Set<String> useFields);

    /**
     * ExportService.loadR1Model calls getName on this type before building the model, so it must
     * be set first.
     */
    MainEntityType getMainEntityType();

    void setMainEntityType(MainEntityType mainEntityType);

    /**
     * 打印插件代理，未配置插件时为空
     */
    PrintServicePluginProxy getPluginProxy();

    void setPluginProxy(PrintServicePluginProxy pluginProxy);

    String getPageId();

    void setPageId(String pageId);

    /**
     * 要打印的单据主键
     */
    List<Object> getPkIds();

    /**
     * ExportService copies only the first key, and only when it is non-null, into the runtime
     * model's pkId.
     */
    void setPkIds(List<Object> pkIds);

    /**
     * 报表的查询参数
     */
    void setQueryParam(Object queryParam);

    /**
     * 集成格式ID，0为无
     */
    void setInteFormatId(Long inteFormatId);

    /**
     * 自定义字段：数据源 -> 字段，由打印插件赋值
     */
    void setCustomFieldsMap(Map<String, Set<String>> customFieldsMap);

    /**
     * 取数用到的实体类型：实体标识 -> 类型
     */
    void setCustomDynamicObjectTypes(Map<String, DynamicObjectType> customDynamicObjectTypes);
}
