package kd.bos.entity.property;

/**
 * Host stand-in: the last modifier of an object (a user base-data reference).
 */
public class ModifierProp extends BasedataProp {
}
