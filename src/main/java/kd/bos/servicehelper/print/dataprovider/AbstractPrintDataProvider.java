/*
 * Loads print data for old templates in a fixed order. It copies the primary keys, lets plugins
 * change them or cancel, fetches through the subclass's queryData, translates combo values for the
 * fields in use, and then lets plugins replace the data. Callers fill the setters before loadData;
 * the plugin proxy, main entity and key list all feed that one call.
 */
package kd.bos.servicehelper.print.dataprovider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.dornemex.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.plugin.args.BeforeLoadDataArgs;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.print.typeparse.AbstractTypeParser;
import kd.bos.print.typeparse.TypeParserFactory;

/**
 * 旧打印数据提供者的公共部分：取数前触发插件 beforeLoadData（可改主键或取消），取数，
 * 下拉列表字段值换成名称，再触发插件 customPrintDataEntities（可改数据）。
 */
public abstract class AbstractPrintDataProvider implements IPrintDataProvider {

    private MainEntityType mainEntityType;

    private PrintServicePluginProxy pluginProxy;

    private String pageId;

    private List<Object> pkIds;

    private Object queryParam;

    /**
     * Defaults to 0 rather than null.
     */
    private Long inteFormatId = 0L;

    private Map<String, Set<String>> customFieldsMap;

    private Map<String, DynamicObjectType> customDynamicObjectTypes;

    @Override
    public List<DynamicObject> loadData(Set<String> useFields) {
        String dsName = mainEntityType == null ? null : mainEntityType.getName();
        // Works on a copy, so the list given to setPkIds is not changed here; a null key list
        // becomes an empty one.
        List<Object> ids = new ArrayList<>(pkIds == null ? Collections.emptyList() : pkIds);
        if (pluginProxy != null) {
            // The proxy is bound to this entity before the events fire.
            pluginProxy.setContext(mainEntityType);
            BeforeLoadDataArgs args = new BeforeLoadDataArgs(dsName, mainEntityType, ids);
            pluginProxy.fireBeforeLoadData(args);
            // A cancelled load returns an empty list without querying.
            if (args.isCancel()) {
                return new ArrayList<>();
            }
            // The plugin's list, changed or not, is what queryData receives.
            ids = args.getPkIds();
        }
        List<DynamicObject> data = queryData(ids);
        // Value translation is skipped without an entity, without fields in use or without data. A
        // new parser is built on each call, so nothing is kept between loads.
        if (mainEntityType != null && useFields != null && !useFields.isEmpty() && !data.isEmpty()) {
            AbstractTypeParser parser = TypeParserFactory.getTypeParser(TypeParserFactory.ENUM, useFields, mainEntityType);
            parser.scanTypeFields();
            parser.processTypeField(data, useFields);
        }
        if (pluginProxy != null) {
            CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(dsName, data);
            pluginProxy.fireCustomPrintDataEntities(args);
            // A null data list from the plugin becomes an empty list.
            data = args.getDataEntities() == null ? new ArrayList<>() : args.getDataEntities();
        }
        return data;
    }

    /**
     * 取数
     *
     * @param pkIds 要打印的单据主键（插件处理后）
     * @return 数据包，每张单据一个
     */
    protected abstract List<DynamicObject> queryData(List<Object> pkIds);

    @Override
    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    @Override
    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    @Override
    public PrintServicePluginProxy getPluginProxy() {
        return pluginProxy;
    }

    @Override
    public void setPluginProxy(PrintServicePluginProxy pluginProxy) {
        this.pluginProxy = pluginProxy;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public List<Object> getPkIds() {
        return pkIds;
    }

    @Override
    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public Object getQueryParam() {
        return queryParam;
    }

    @Override
    public void setQueryParam(Object queryParam) {
        this.queryParam = queryParam;
    }

    public Long getInteFormatId() {
        return inteFormatId;
    }

    @Override
    public void setInteFormatId(Long inteFormatId) {
        this.inteFormatId = inteFormatId;
    }

    /**
     * 模板绑定而实体上没有的字段（数据源 -> 字段），其值由打印插件给出
     */
    public Map<String, Set<String>> getCustomFieldsMap() {
        return customFieldsMap;
    }

    @Override
    public void setCustomFieldsMap(Map<String, Set<String>> customFieldsMap) {
        this.customFieldsMap = customFieldsMap;
    }

    public Map<String, DynamicObjectType> getCustomDynamicObjectTypes() {
        return customDynamicObjectTypes;
    }

    @Override
    public void setCustomDynamicObjectTypes(Map<String, DynamicObjectType> customDynamicObjectTypes) {
        this.customDynamicObjectTypes = customDynamicObjectTypes;
    }
}
