/*
 * Holds the settings shared by both export task contexts: the export log key, export type, source
 * list and its page, masking arguments and field permission rules. The type parameter is the
 * concrete subclass, so each inherited setter returns that subclass and chained calls can still
 * reach the subclass's own setters.
 */
package kd.bos.mvc.export;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.list.BillList;
import kd.bos.permission.api.FieldControlRules;

/**
 * 引出任务上下文中按模板引出与列表引出共有的部分。设置方法返回上下文本身，便于连写。
 */
public abstract class AbstractExportContext<T extends AbstractExportContext<T>> {

    private Object logId;
    private String mainEntityDisplayName;
    private String exptType;
    private BillList billList;
    private String listPageId;
    private boolean fillParent;
    private SensitiveArgs sensitiveArgs;
    private FieldControlRules fieldControlRules;

    /**
     * The cast holds only while each subclass passes itself as T, as ExportDataContext and
     * ExportListContext do.
     */
    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    /** 引出日志（bos_exportlog）的主键 */
    public Object getLogId() {
        return logId;
    }

    /**
     * Like every setter here, it stores the reference as given and returns self(). For example,
     * new ExportListContext().setLogId(id).setFileName(name) compiles because setLogId returns
     * ExportListContext.
     */
    public T setLogId(Object logId) {
        this.logId = logId;
        return self();
    }

    public String getMainEntityDisplayName() {
        return mainEntityDisplayName;
    }

    public T setMainEntityDisplayName(String mainEntityDisplayName) {
        this.mainEntityDisplayName = mainEntityDisplayName;
        return self();
    }

    /** 引出类型：1 列表引出，2 按引入模板，3 按引出模板 */
    public String getExptType() {
        return exptType;
    }

    public T setExptType(String exptType) {
        this.exptType = exptType;
        return self();
    }

    public BillList getBillList() {
        return billList;
    }

    public T setBillList(BillList billList) {
        this.billList = billList;
        return self();
    }

    public String getListPageId() {
        return listPageId;
    }

    public T setListPageId(String listPageId) {
        this.listPageId = listPageId;
        return self();
    }

    /** 每一行都填上单据头（上级分录）的值 */
    public boolean isFillParent() {
        return fillParent;
    }

    public T setFillParent(boolean fillParent) {
        this.fillParent = fillParent;
        return self();
    }

    /** 列表插件声明的脱敏字段 */
    public SensitiveArgs getSensitiveArgs() {
        return sensitiveArgs;
    }

    public T setSensitiveArgs(SensitiveArgs sensitiveArgs) {
        this.sensitiveArgs = sensitiveArgs;
        return self();
    }

    /** 字段权限规则，null 表示没有受控字段 */
    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public T setFieldControlRules(FieldControlRules fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
        return self();
    }
}
