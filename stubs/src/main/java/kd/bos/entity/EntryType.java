package kd.bos.entity;

/**
 * Host stand-in: the type of an entry (rows under the header); it has the properties "id" and
 * "seq".
 */
public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
