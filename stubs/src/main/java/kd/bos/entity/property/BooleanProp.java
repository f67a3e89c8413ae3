package kd.bos.entity.property;

/**
 * Host stand-in: a check-box field; kept as '1' or '0', its value is a Boolean.
 */
public class BooleanProp extends FieldProp {
}
