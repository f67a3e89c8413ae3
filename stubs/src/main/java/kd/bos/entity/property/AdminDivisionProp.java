package kd.bos.entity.property;

/**
 * Host stand-in: an administrative-division field; its value is the division id (text).
 */
public class AdminDivisionProp extends FieldProp {
}
