/*
 * Describes one export file: which key groups, row count or selected rows feed it, and its address
 * after upload; getFileCount splits a row total by the per-file limit.
 */
package kd.bos.export.po;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 一个引出文件的计划与结果：按模板引出时是逐组加载的单据主键，列表引出时是要读的行数或选中行；
 * 写完后是文件的地址。
 */
public class ExportFileInfo {

    /**
     * 单个文件的最大数据行数，取系统属性 export.maxFileRowSize，默认 1000000
     * （xlsx 一个工作表最多 1048576 行，留出表头）。
     */
    public static int maxFileRowSize = Integer.getInteger("export.maxFileRowSize", 1000000);

    /** 逐组加载的单据主键 */
    private List<List<Object>> pkIdGroups = new ArrayList<>(1);

    /** 大单据拆成多个文件时，只有最后一个文件为 true，进度只在此时计入该单据 */
    private boolean bigBillComplete = true;

    /** 上传后的文件地址 */
    private String url;

    /** 本文件要读的行数（列表全部引出、分录引出） */
    private int batchSize;

    /** 本文件要读的选中行（列表按选中行引出） */
    private List<ListSelectedRow> selectedRowList = new ArrayList<>(0);

    /** rows 行数据所需的文件数，0 行为 0 个文件 */
    public static int getFileCount(int rows) {
        if (rows <= 0) {
            return 0;
        }
        // Ceiling division that cannot overflow: with the default 1000000, 2500000 rows give 2
        // plus 1 for the remainder, so 3 files, while exactly 2000000 gives 2.
        return rows / maxFileRowSize + (rows % maxFileRowSize == 0 ? 0 : 1);
    }

    public List<List<Object>> getPkIdGroups() {
        return pkIdGroups;
    }

    /**
     * Starts as an empty list; the setter replaces the reference rather than copying it.
     */
    public void setPkIdGroups(List<List<Object>> pkIdGroups) {
        this.pkIdGroups = pkIdGroups;
    }

    /**
     * Defaults to true, so a file counts as completing its bill unless it is set false for an
     * earlier part of a split bill.
     */
    public boolean getBigBillComplete() {
        return bigBillComplete;
    }

    public void setBigBillComplete(boolean bigBillComplete) {
        this.bigBillComplete = bigBillComplete;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public List<ListSelectedRow> getSelectedRowList() {
        return selectedRowList;
    }

    public void setSelectedRowList(List<ListSelectedRow> selectedRowList) {
        this.selectedRowList = selectedRowList;
    }
}
