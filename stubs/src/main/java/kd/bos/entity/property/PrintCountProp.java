package kd.bos.entity.property;

/**
 * Host stand-in: the integer field in which a bill counts how often it has been printed.
 */
public class PrintCountProp extends IntegerProp {
}
