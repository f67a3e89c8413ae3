package kd.bos.form.field;

/**
 * Host stand-in: one control editing a time range kept in two time fields (seconds of the day);
 * its value on the client is "start,end".
 */
public class TimeRangeEdit extends FieldEdit {

    private String startTimeFieldKey;

    private String endTimeFieldKey;

    public String getStartTimeFieldKey() {
        return startTimeFieldKey;
    }

    public void setStartTimeFieldKey(String startTimeFieldKey) {
        this.startTimeFieldKey = startTimeFieldKey;
    }

    public String getEndTimeFieldKey() {
        return endTimeFieldKey;
    }

    public void setEndTimeFieldKey(String endTimeFieldKey) {
        this.endTimeFieldKey = endTimeFieldKey;
    }
}
