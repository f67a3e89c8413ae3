package kd.bos.dataentity.metadata;

/**
 * Host stand-in: a named piece of metadata (a property, a type).
 */
public interface IMetadata {

    String getName();
}
