package kd.bos.entity.format;

/**
 * Host stand-in: a user's display formats: the date pattern and the time-of-day pattern.
 */
public class FormatObject {

    private final String dateFormat;
    private final String timeFormat;

    public FormatObject(String dateFormat, String timeFormat) {
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    /** A SimpleDateFormat pattern of a date, e.g. "yyyy-MM-dd". */
    public String getDateFormat() {
        return dateFormat;
    }

    /** A SimpleDateFormat pattern of a time of day, e.g. "HH:mm:ss". */
    public String getTimeFormat() {
        return timeFormat;
    }

    /** The date and time pattern, e.g. "yyyy-MM-dd HH:mm:ss". */
    public String getDateTimeFormat() {
        return dateFormat + " " + timeFormat;
    }
}
