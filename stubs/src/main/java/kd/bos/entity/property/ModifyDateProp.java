package kd.bos.entity.property;

/**
 * Host stand-in: the last modification time of a record.
 */
public class ModifyDateProp extends DateTimeProp {
}
