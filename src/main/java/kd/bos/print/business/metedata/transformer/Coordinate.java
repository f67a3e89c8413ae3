/*
 * Mutable x/y pair in millimetres. Both are boxed Floats, so either may be null when unset.
 */
package kd.bos.print.business.metedata.transformer;

/**
 * 坐标（毫米）。
 */
public class Coordinate {

    private Float x;
    private Float y;

    public Float getX() {
        return x;
    }

    public void setX(Float x) {
        this.x = x;
    }

    public Float getY() {
        return y;
    }

    public void setY(Float y) {
        this.y = y;
    }
}
