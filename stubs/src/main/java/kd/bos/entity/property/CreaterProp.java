package kd.bos.entity.property;

/**
 * Host stand-in: the creator of an object (a user base-data reference).
 */
public class CreaterProp extends BasedataProp {
}
