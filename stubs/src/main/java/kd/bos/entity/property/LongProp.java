package kd.bos.entity.property;

/**
 * Host stand-in: a long integer field.
 */
public class LongProp extends FieldProp {
}
