/*
 * Holds the running count of exported documents and the summary results of each query batch, both
 * set in the constructor and replaceable through setters, for the list export to update between
 * files.
 */
package kd.bos.export.po;

import java.util.List;

import kd.bos.entity.list.SummaryResult;

/**
 * 列表分文件引出的过程状态：已引出的单据数，及各批查询的汇总结果（最后一个文件写汇总行时合计）。
 */
public class ExportSplitFileContext {

    private int complete;

    /**
     * One inner list per batch.
     */
    private List<List<SummaryResult>> summaryResultsList;

    public ExportSplitFileContext(int complete, List<List<SummaryResult>> summaryResultsList) {
        this.complete = complete;
        this.summaryResultsList = summaryResultsList;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public List<List<SummaryResult>> getSummaryResultsList() {
        return summaryResultsList;
    }

    public void setSummaryResultsList(List<List<SummaryResult>> summaryResultsList) {
        this.summaryResultsList = summaryResultsList;
    }
}
