package kd.bos.dataentity.entity;

/**
 * Host stand-in: the base of the platform's data entities; each has a primary key value.
 */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
