package kd.bos.entity.property;

/**
 * Host stand-in: an amount field (precision from the currency).
 */
public class AmountProp extends DecimalProp {
}
