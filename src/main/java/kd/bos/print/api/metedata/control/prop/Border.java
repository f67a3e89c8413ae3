/*
 * Holds the line style of each of the four sides as text. Image and RichText keep it per language
 * through IBorderSupport.
 */
package kd.bos.print.api.metedata.control.prop;

import java.io.Serializable;

// 边框(上下左右的线型)
public class Border implements Serializable {

    private String top;
    private String bottom;
    private String left;
    private String right;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
