package kd.bos.form.control.events;

/**
 * Host stand-in: a node of a tree view was checked or unchecked.
 */
public class TreeNodeCheckEvent extends TreeNodeEvent {

    private static final long serialVersionUID = 1L;

    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    public boolean getChecked() {
        return checked;
    }
}
