package kd.bos.entity.property;

/**
 * Host stand-in: a date-time field; its value is a java.sql.Timestamp. Region type 2 shows the
 * time too.
 */
public class DateTimeProp extends FieldProp {

    private int regionType;

    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }
}
