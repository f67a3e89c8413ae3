package kd.bos.print.core.model.designer.grid;

import java.io.Serializable;

/**
 * A block of merged grid cells, given by its inclusive first and last row and column indexes.
 * The top-left cell shows the block and the other cells are covered by it.
 */
public class MergeBlock implements Serializable {

    private static final long serialVersionUID = 1L;

    private int top;
    private int left;
    private int bottom;
    private int right;

    public MergeBlock() {
    }

    /**
     * @param top    first row index
     * @param left   first column index
     * @param bottom last row index (inclusive)
     * @param right  last column index (inclusive)
     */
    public MergeBlock(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    /**
     * True when the block spans more than one row.
     */
    public boolean isVerticalMerge() {
        return bottom > top;
    }

    /**
     * True when the block spans more than one column.
     */
    public boolean isHorizontalMerge() {
        return right > left;
    }

    public boolean contains(int row, int col) {
        return row >= top && row <= bottom && col >= left && col <= right;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MergeBlock)) {
            return false;
        }
        MergeBlock other = (MergeBlock) obj;
        return top == other.top && left == other.left && bottom == other.bottom && right == other.right;
    }

    @Override
    public int hashCode() {
        int result = top;
        result = 31 * result + left;
        result = 31 * result + bottom;
        result = 31 * result + right;
        return result;
    }

    @Override
    public String toString() {
        return "MergeBlock[" + top + "," + left + " - " + bottom + "," + right + "]";
    }
}
