/*
 * Immutable four-sided padding in pixels with value equality; EMPTY is the shared zero-padding
 * instance that other classes use as a default.
 */
package kd.bos.print.core.ctrl.kdf.util.style;

import java.io.Serializable;

/**
 * 上下左右四个边距(补白)，单位像素。不可变。
 */
public final class Rect implements Serializable {

    private static final long serialVersionUID = 2791164390263925713L;

    public static final Rect EMPTY = new Rect(0, 0, 0, 0);

    private final int top;
    private final int left;
    private final int bottom;
    private final int right;

    /**
     * 参数次序同 java.awt.Insets：上、左、下、右。
     */
    public Rect(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public int getBottom() {
        return bottom;
    }

    public int getRight() {
        return right;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Rect)) {
            return false;
        }
        Rect other = (Rect) obj;
        // All four sides must match, so Rect(1,2,3,4) and Rect(4,3,2,1) are not equal.
        return top == other.top && left == other.left && bottom == other.bottom && right == other.right;
    }

    @Override
    public int hashCode() {
        // Combines the sides in constructor order with factor 31; for Rect(1,2,3,4) it is
        // ((1*31+2)*31+3)*31+4 = 31810.
        return ((top * 31 + left) * 31 + bottom) * 31 + right;
    }

    @Override
    public String toString() {
        return "Rect[top=" + top + ",left=" + left + ",bottom=" + bottom + ",right=" + right + "]";
    }
}
