package kd.bos.form.control.events;

/**
 * Host stand-in: listens to clicks on tree nodes.
 */
public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }
}
