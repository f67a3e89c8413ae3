package kd.bos.entity.property;

/**
 * Host stand-in: a big integer field; its value is a Long.
 */
public class BigIntProp extends FieldProp {
}
