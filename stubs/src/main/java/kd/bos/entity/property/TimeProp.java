package kd.bos.entity.property;

/**
 * Host stand-in: a time-of-day field; its value is the seconds since midnight (Integer).
 */
public class TimeProp extends FieldProp {
}
