package kd.bos.entity.property;

/**
 * Host stand-in: the long primary key "id" of an entity, entry or link row. (A form with text
 * keys has a text field "id" as its key instead.)
 */
public class PKFieldProp extends LongProp {
}
