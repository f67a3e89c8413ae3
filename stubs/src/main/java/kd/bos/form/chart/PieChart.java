package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

/**
 * Host stand-in: a pie chart; binding sends its series to the client.
 */
public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<>();

    public PieSeries createSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    @Override
    public void bindData(BindingContext bctx) {
        if (clientViewProxy != null && !series.isEmpty()) {
            List<String> data = new ArrayList<>();
            for (PieSeries s : series) {
                data.add(s.toString());
            }
            clientViewProxy.setEntryProperty(key, "series", data);
        }
    }
}
