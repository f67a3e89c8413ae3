package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Host stand-in: the system time zone (setting "timezone", default the JVM's) and date text in it. */
public class InteTimeZone {

    private final TimeZone timeZone;

    private InteTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public static InteTimeZone getSysTimeZone() {
        String id = System.getProperty("timezone");
        return new InteTimeZone(id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id));
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String format(Date date) {
        return format(date, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    }

    public String format(Date date, DateFormat format) {
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
