package kd.bos.entity.property;

/**
 * Host stand-in: a node of the field tree that list columns are chosen from.
 */
public class EntityTreeNode {
}
