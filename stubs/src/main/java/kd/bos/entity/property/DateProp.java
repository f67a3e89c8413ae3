package kd.bos.entity.property;

/**
 * Host stand-in: a date field.
 */
public class DateProp extends DateTimeProp {
}
