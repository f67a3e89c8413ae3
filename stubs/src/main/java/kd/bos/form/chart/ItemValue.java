package kd.bos.form.chart;

/**
 * Host stand-in: a named value of a chart series (a pie slice).
 */
public class ItemValue {

    private final String name;

    private final Number value;

    public ItemValue(String name, Number value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
