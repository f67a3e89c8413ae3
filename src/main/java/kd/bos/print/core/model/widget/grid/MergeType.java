package kd.bos.print.core.model.widget.grid;

/**
 * The part a cell plays in a merge block. A cell outside any block has no merge type (null).
 */
public enum MergeType {

    /**
     * 合并块左上角的单元格，负责显示整个合并块
     */
    Merged,

    /**
     * 被合并块覆盖的单元格
     */
    BeMerged
}
