package kd.bos.entity;

/**
 * Host stand-in: the type of a bill form.
 */
public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
