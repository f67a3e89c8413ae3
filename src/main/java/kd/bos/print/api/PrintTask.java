/*
 * Describes one new-style print unit: a template applied to bill keys of a form on a page, with a
 * print data type. The mvc PrintTask builds these from old jobs as "billForm" or from a default
 * template.
 */
package kd.bos.print.api;

import java.io.Serializable;
import java.util.List;

import kd.bos.print.api.metedata.PrintMetadata;

/**
 * 打印任务: one template printed over a set of bills.
 */
public class PrintTask implements Serializable {

    private String pageId;// 页面id
    private String tplId;// 模板id
    private String formId;// 表单标识
    /**
     * Can be empty for report, dynamic and querylist tasks, which the mvc PrintTask queues without
     * keys.
     */
    private List<Object> pkIds;// 单据主键
    private String printType;// 打印数据类型
    private PrintMetadata metadata;// 模板元数据

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public String getPrintType() {
        return printType;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public PrintMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(PrintMetadata metadata) {
        this.metadata = metadata;
    }
}
