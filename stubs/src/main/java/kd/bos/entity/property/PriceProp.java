package kd.bos.entity.property;

/**
 * Host stand-in: a unit-price field (precision from the currency).
 */
public class PriceProp extends AmountProp {
}
