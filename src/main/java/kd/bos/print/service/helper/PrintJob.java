/*
 * Holds everything one print request needs: the form id, the template metadata, the bill keys in
 * print order, the template name, the data provider, page id, print type and workflow parameters.
 * Every field is set and read through plain accessors with no checks, so the caller must fill the
 * job before handing it on. The one derived value is getPkId, which reads the first entry of the
 * key list.
 */
package kd.bos.print.service.helper;

import java.util.List;
import java.util.Map;

import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.core.data.IPrintDataProvider;

/**
 * 打印作业：一个模板及其要打印的单据，由 ExportService 转成运行时模型输出。
 */
public class PrintJob {

    /**
     * 单据（表单）标识
     */
    private String formId;

    /**
     * 模板
     */
    private PrintMetadata metadata;

    /**
     * 要打印的单据主键，按打印顺序
     */
    private List<Object> pkIds;

    /**
     * 模板名称（打印语言下）
     */
    private String name;

    /**
     * 数据提供者
     */
    private IPrintDataProvider dataProvider;

    /**
     * 页面ID
     */
    private String pageId;

    /**
     * 打印类型：billForm、querylist、report、dynamic
     */
    private String printType;

    /**
     * 审批数据参数（审批路线类型、排序等）
     */
    private Map<String, Object> workFlowParams;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public PrintMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(PrintMetadata metadata) {
        this.metadata = metadata;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    /**
     * Stores the list reference as given. Its order is the print order, and getPkId reads its
     * first element.
     */
    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    /**
     * 单据主键（自定义数据源、审批数据按它取数）：第一张单据的主键，与旧打印引擎取 pkIds 第一个的做法
     * 一致；没有单据时为null。
     */
    public Object getPkId() {
        // For pkIds [1001, 1002] this returns 1001. A null or empty list gives null, so callers
        // that fetch by a single key must handle a job with no bills.
        return pkIds == null || pkIds.isEmpty() ? null : pkIds.get(0);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IPrintDataProvider getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(IPrintDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPrintType() {
        return printType;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public Map<String, Object> getWorkFlowParams() {
        return workFlowParams;
    }

    public void setWorkFlowParams(Map<String, Object> workFlowParams) {
        this.workFlowParams = workFlowParams;
    }
}
