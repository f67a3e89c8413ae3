package kd.bos.entity.property;

/**
 * Host stand-in: the drop-down field that holds the form id an item-class field refers to; its
 * items are form ids, not display values.
 */
public class ItemClassTypeProp extends ComboProp {
}
