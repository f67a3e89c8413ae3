/*
 * Holds the inputs and running state of a list export. The inputs are the file name, bill count,
 * header captions, list fields and selected rows. While rows are written, it tracks a first-row
 * flag and the primary keys already exported, grouped by entity name. Setters return this for
 * chaining, except setFileFirstRow, which updates running state.
 */
package kd.bos.mvc.export;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * 列表引出的任务上下文：表头、要读的列表字段与选中行，及写行时记下的已引出单据、分录主键。
 */
public class ExportListContext extends AbstractExportContext<ExportListContext> {

    private String fileName;
    /**
     * A plain count set by the caller; nothing here checks it against the ids recorded in
     * idSetMap.
     */
    private int billDataCount;
    private MainEntityType listEntityType;
    private Set<String> zeroShow;
    private List<KeyValue> fieldCaptions;
    private List<ListField> listFields;
    private ListSelectedRowCollection selectedRows;
    /**
     * Starts true; nothing in this class resets it, so whoever starts a new file has to set it
     * again.
     */
    private boolean fileFirstRow = true;
    /**
     * Created once and never replaced; the getter hands out this same mutable map, so changes made
     * through it show up here.
     */
    private final Map<String, Set<Object>> idSetMap = new HashMap<>(8);

    public String getFileName() {
        return fileName;
    }

    public ExportListContext setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /** 要引出的单据数 */
    public int getBillDataCount() {
        return billDataCount;
    }

    public ExportListContext setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
        return this;
    }

    public MainEntityType getListEntityType() {
        return listEntityType;
    }

    public ExportListContext setListEntityType(MainEntityType listEntityType) {
        this.listEntityType = listEntityType;
        return this;
    }

    /** 值为 0 时也引出的字段 */
    public Set<String> getZeroShow() {
        return zeroShow;
    }

    public ExportListContext setZeroShow(Set<String> zeroShow) {
        this.zeroShow = zeroShow;
        return this;
    }

    /** 表头 */
    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public ExportListContext setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
        return this;
    }

    /** 按选中行读取的列表字段；null 表示没有选中行时引出全部 */
    public List<ListField> getListFields() {
        return listFields;
    }

    public ExportListContext setListFields(List<ListField> listFields) {
        this.listFields = listFields;
        return this;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ExportListContext setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
        return this;
    }

    /** 当前行是所在文件的第一行 */
    public boolean isFileFirstRow() {
        return fileFirstRow;
    }

    public void setFileFirstRow(boolean fileFirstRow) {
        this.fileFirstRow = fileFirstRow;
    }

    /** 已引出的主键，按实体（单据、分录）名 */
    public Map<String, Set<Object>> getIdSetMap() {
        return idSetMap;
    }

    public void addIdSet(String entityName, Object id) {
        // An entity's set is created on its first id, and a repeated id is kept once: adding 7
        // twice under "entry" leaves {entry=[7]}.
        idSetMap.computeIfAbsent(entityName, k -> new HashSet<>()).add(id);
    }
}
