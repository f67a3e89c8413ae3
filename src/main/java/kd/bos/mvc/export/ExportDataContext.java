/*
 * Carries the state of a template-based export from step to step: the bill types to load, the
 * primary keys and selected fields, the template formats, the user's value formats and the writer
 * for the file being filled. Setters return this, so the context is built by chaining.
 */
package kd.bos.mvc.export;

import java.util.List;
import java.util.Set;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.format.FormatObject;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * 按模板引出数据的任务上下文：要引出的单据、模板格式、当前写入的文件及取值的格式设置。
 */
public class ExportDataContext extends AbstractExportContext<ExportDataContext> {

    /**
     * mainEntityType describes the list's entity as a whole, while subMainType is the narrower
     * type used to load bills; they are set separately and nothing here checks that they agree.
     */
    private BillEntityType mainEntityType;
    private BillEntityType subMainType;
    private String orderby;
    /**
     * Stays 0 until set, which the getter's comment treats as no template.
     */
    private long templateId;
    private List<Object> allPkIds;
    private Set<String> selectFields;
    private List<ExportWriterFormat> formats;
    /**
     * Only a reference; this context never flushes or closes the writer itself.
     */
    private ListDataExporter excelWriter;
    private FormatObject formatObject;
    private boolean applyMaterialPrecision;
    /**
     * Starts true, so a context that never touches this flag reports its one file as completing
     * the bill.
     */
    private boolean bigBillComplete = true;

    /** 列表的主实体 */
    public BillEntityType getMainEntityType() {
        return mainEntityType;
    }

    /**
     * Each setter stores the reference as given, without copying, and returns this for chaining.
     */
    public ExportDataContext setMainEntityType(BillEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
        return this;
    }

    /** 只含引出字段的主实体子类型，单据按它加载 */
    public BillEntityType getSubMainType() {
        return subMainType;
    }

    public ExportDataContext setSubMainType(BillEntityType subMainType) {
        this.subMainType = subMainType;
        return this;
    }

    public String getOrderby() {
        return orderby;
    }

    public ExportDataContext setOrderby(String orderby) {
        this.orderby = orderby;
        return this;
    }

    /** 引入引出模板（bos_importtemplate）的主键，0 为不用模板 */
    public long getTemplateId() {
        return templateId;
    }

    public ExportDataContext setTemplateId(long templateId) {
        this.templateId = templateId;
        return this;
    }

    public List<Object> getAllPkIds() {
        return allPkIds;
    }

    public ExportDataContext setAllPkIds(List<Object> allPkIds) {
        this.allPkIds = allPkIds;
        return this;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public ExportDataContext setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
        return this;
    }

    /** 引出格式，第一个是单据头 */
    public List<ExportWriterFormat> getFormats() {
        return formats;
    }

    public ExportDataContext setFormats(List<ExportWriterFormat> formats) {
        this.formats = formats;
        return this;
    }

    /** 当前写入的文件；每个文件换一个，用时须每次从这里取 */
    public ListDataExporter getExcelWriter() {
        return excelWriter;
    }

    public ExportDataContext setExcelWriter(ListDataExporter excelWriter) {
        this.excelWriter = excelWriter;
        return this;
    }

    /** 当前用户的数值、日期格式 */
    public FormatObject getFormatObject() {
        return formatObject;
    }

    public ExportDataContext setFormatObject(FormatObject formatObject) {
        this.formatObject = formatObject;
        return this;
    }

    /** 数量按物料的单位精度 */
    public boolean isApplyMaterialPrecision() {
        return applyMaterialPrecision;
    }

    public ExportDataContext setApplyMaterialPrecision(boolean applyMaterialPrecision) {
        this.applyMaterialPrecision = applyMaterialPrecision;
        return this;
    }

    /** 当前文件写完时单据已全部引出（大单据拆成多个文件时，只有最后一个为 true） */
    public boolean isBigBillComplete() {
        return bigBillComplete;
    }

    public ExportDataContext setBigBillComplete(boolean bigBillComplete) {
        this.bigBillComplete = bigBillComplete;
        return this;
    }
}
