package kd.bos.entity;

/**
 * Host stand-in: the type of a referenced object as a base-data field holds it: the primary key
 * and the plain header fields of the referenced form (no references or entries of its own).
 */
public class RefEntityType extends BasedataEntityType {

    public RefEntityType(String name) {
        super(name);
    }
}
