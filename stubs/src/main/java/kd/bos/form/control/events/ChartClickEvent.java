package kd.bos.form.control.events;

/**
 * Host stand-in: a click on a point of a chart: the series and the point clicked.
 */
public class ChartClickEvent extends ClickEvent {

    private static final long serialVersionUID = 1L;

    private final String seriesName;

    private final String name;

    private final Object value;

    public ChartClickEvent(Object source, String seriesName, String name, Object value) {
        super(source);
        this.seriesName = seriesName;
        this.name = name;
        this.value = value;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
