package kd.bos.form.control.events;

/**
 * Host stand-in: listens to nodes being checked in a tree view.
 */
public interface TreeNodeCheckListener {

    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
