package kd.bos.form.field;

/**
 * Host stand-in: one control editing a date range kept in two date fields; its value on the
 * client is "start,end".
 */
public class DateRangeEdit extends FieldEdit {

    private String startDateFieldKey;

    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }
}
