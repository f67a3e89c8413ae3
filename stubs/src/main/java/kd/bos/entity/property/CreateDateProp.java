package kd.bos.entity.property;

/**
 * Host stand-in: the creation time of a record.
 */
public class CreateDateProp extends DateTimeProp {
}
