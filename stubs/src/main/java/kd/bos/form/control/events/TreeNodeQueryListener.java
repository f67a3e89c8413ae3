package kd.bos.form.control.events;

/**
 * Host stand-in: asked for the children of a tree node being expanded.
 */
public interface TreeNodeQueryListener {

    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
