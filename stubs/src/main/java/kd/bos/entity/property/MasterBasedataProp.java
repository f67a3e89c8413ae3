package kd.bos.entity.property;

/**
 * Host stand-in: a reference to the master (shared) version of a base-data object.
 */
public class MasterBasedataProp extends BasedataProp {
}
