package kd.bos.entity.property;

/**
 * Host stand-in: a measuring-unit field (base data whose "precision" sets the scale of the
 * quantities it controls).
 */
public class UnitProp extends BasedataProp {
}
