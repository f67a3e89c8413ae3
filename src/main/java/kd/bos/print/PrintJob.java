/*
 * Carries one old-style print job: the page and form it comes from, the bills to print, the
 * template and an optional data provider. The mvc PrintTask parses lists of these from JSON and
 * copies billIds, formId, pageId and templateId into new-style tasks, or builds its own jobs in
 * createPrtJob with a single bill and a provider.
 */
package kd.bos.print;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;
import com.dornemex.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

/**
 * 旧打印任务：用某个旧模板打印某表单的若干单据。可与JSON互转（数据提供者不参与转换）。
 */
public class PrintJob implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageId;

    private String formId;

    /**
     * createPrtJob in the mvc PrintTask sets this to an empty string, since its provider supplies
     * the data.
     */
    private Object billId;

    /**
     * Read by printNewTpl as the pk ids of each new-style task built from a job.
     */
    private List<Object> billIds;

    /**
     * 模板ID（模板元数据ID）
     */
    private Object templateId;

    private String name;

    private Object printerId;

    /**
     * 数据提供者，为空时按表单与单据主键取数
     */
    private transient IPrintDataProvider dataProvider;

    public PrintJob() {
    }

    /**
     * createPrtJob uses this constructor, then sets the bill, the template and the provider.
     */
    public PrintJob(String pageId, String formId) {
        this.pageId = pageId;
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }

    public Object getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getPrinterId() {
        return printerId;
    }

    public void setPrinterId(Object printerId) {
        this.printerId = printerId;
    }

    /**
     * Both accessors are left out of fastjson conversion, and the field is transient for Java
     * serialization, so a job parsed from JSON text carries no provider.
     */
    @JSONField(serialize = false, deserialize = false)
    public IPrintDataProvider getDataProvider() {
        return dataProvider;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setDataProvider(IPrintDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }
}
