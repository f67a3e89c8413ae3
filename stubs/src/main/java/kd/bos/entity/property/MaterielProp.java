package kd.bos.entity.property;

/**
 * Host stand-in: a material base-data reference.
 */
public class MaterielProp extends BasedataProp {
}
