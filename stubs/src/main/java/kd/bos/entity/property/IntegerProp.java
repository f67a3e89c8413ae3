package kd.bos.entity.property;

/**
 * Host stand-in: an integer field.
 */
public class IntegerProp extends FieldProp {
}
