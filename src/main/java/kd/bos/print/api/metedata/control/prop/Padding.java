/*
 * Holds the inner spacing of four sides as Number values, so template JSON may give integers or
 * decimals. A side that is not given stays null rather than 0.
 */
package kd.bos.print.api.metedata.control.prop;

import java.io.Serializable;

// 补白(上下左右)
public class Padding implements Serializable {

    private Number top;
    private Number bottom;
    private Number left;
    private Number right;

    public Number getTop() {
        return top;
    }

    public void setTop(Number top) {
        this.top = top;
    }

    public Number getBottom() {
        return bottom;
    }

    public void setBottom(Number bottom) {
        this.bottom = bottom;
    }

    public Number getLeft() {
        return left;
    }

    public void setLeft(Number left) {
        this.left = left;
    }

    public Number getRight() {
        return right;
    }

    public void setRight(Number right) {
        this.right = right;
    }
}
