package kd.bos.entity.property;

/**
 * Host stand-in: a quantity field; its precision comes from the unit in its control field.
 */
public class QtyProp extends DecimalProp {
}
