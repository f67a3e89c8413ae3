package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

/**
 * Host stand-in: a bar chart: its axes (the category axis with its categories) and series;
 * binding sends them to the client.
 */
public class BarChart extends Control {

    private final Map<String, Object> axes = new LinkedHashMap<>();

    private final List<BarSeries> series = new ArrayList<>();

    public void createXAxis(String name) {
        axes.put("x", name);
    }

    public void createYAxis(String name, String[] categories) {
        axes.put("y", name + (categories == null ? "" : " " + Arrays.toString(categories)));
    }

    public BarSeries createSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    @Override
    public void bindData(BindingContext bctx) {
        if (clientViewProxy != null && !series.isEmpty()) {
            Map<String, Object> chart = new LinkedHashMap<>(axes);
            List<String> data = new ArrayList<>();
            for (BarSeries s : series) {
                data.add(s.toString());
            }
            chart.put("series", data);
            clientViewProxy.setEntryProperty(key, "chart", chart);
        }
    }
}
