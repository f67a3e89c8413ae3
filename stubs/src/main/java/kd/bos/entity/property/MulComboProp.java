package kd.bos.entity.property;

/**
 * Host stand-in: a multi-select drop-down field; its value is the item values joined with commas.
 */
public class MulComboProp extends ComboProp {
}
