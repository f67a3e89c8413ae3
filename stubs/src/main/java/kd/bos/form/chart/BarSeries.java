package kd.bos.form.chart;

import java.util.Arrays;

/**
 * Host stand-in: a series of a bar chart: one value per category, and the stack it is drawn in.
 */
public class BarSeries {

    private final String name;

    private Integer[] data = new Integer[0];

    private String stack;

    public BarSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setData(Integer[] data) {
        this.data = data;
    }

    public Integer[] getData() {
        return data;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }

    @Override
    public String toString() {
        return name + Arrays.toString(data) + (stack == null ? "" : " stack " + stack);
    }
}
