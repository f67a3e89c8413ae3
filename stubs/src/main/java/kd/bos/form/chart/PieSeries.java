package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: a series of a pie chart: its named values.
 */
public class PieSeries {

    private final String name;

    private final List<ItemValue> data = new ArrayList<>();

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addData(ItemValue value) {
        data.add(value);
    }

    public List<ItemValue> getData() {
        return data;
    }

    @Override
    public String toString() {
        return name + data;
    }
}
