package kd.bos.entity;

/**
 * Host stand-in: the type of a referenced object as a base-data field holds it: the primary key
 * and the plain header fields of the referenced form (no references or entries of its own).
 */
public class RefEntityType extends BasedataEntityType {

    public RefEntityType(String name) {
        super(name);
    }

    /** The key of the property holding the master id ("masterid"), when the type has one; else null. */
    public String getMasteridPropName() {
        return getProperties().containsKey("masterid") ? "masterid" : null;
    }
}
