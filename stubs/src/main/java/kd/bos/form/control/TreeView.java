package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * Host stand-in: a tree view. It keeps the nodes added and the client state (focused node,
 * checked nodes); clicks and checks of the user go to the listeners.
 */
public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();

    private final TreeState treeState = new TreeState();

    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
        client("setMulti", multi);
    }

    public boolean isMulti() {
        return multi;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        client("addNode", node.getId());
    }

    public void addNodes(List<TreeNode> nodes) {
        roots.addAll(nodes);
        List<String> ids = new ArrayList<>();
        for (TreeNode n : nodes) {
            ids.add(n.getId());
        }
        client("addNodes", ids);
    }

    public void deleteAllNodes() {
        roots.clear();
        treeState.focusNode = null;
        treeState.checked.clear();
        client("deleteAllNodes");
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public void checkNode(TreeNode node) {
        treeState.checked.put(node.getId(), nodeMap(node));
        client("checkNodes", node.getId());
    }

    public void checkNodes(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode n : nodes) {
            treeState.checked.put(n.getId(), nodeMap(n));
            ids.add(n.getId());
        }
        client("checkNodes", ids);
    }

    public void uncheckNode(String nodeId) {
        treeState.checked.remove(nodeId);
        client("uncheckNodes", nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            treeState.checked.remove(id);
        }
        client("uncheckNodes", new ArrayList<>(nodeIds));
    }

    public void expand(String nodeId) {
        client("expand", nodeId);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The node of the tree with that id, or null. */
    public TreeNode findNode(String nodeId) {
        for (TreeNode root : roots) {
            if (nodeId.equals(root.getId())) {
                return root;
            }
            TreeNode n = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    /** The user clicks (or double-clicks) a node: it becomes the focused node. */
    public void click(String nodeId, boolean doubleClick) {
        TreeNode node = require(nodeId);
        treeState.focusNode = nodeMap(node);
        TreeNodeEvent e = new TreeNodeEvent(this, node.getParentid(), node.getId());
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            if (doubleClick) {
                l.treeNodeDoubleClick(e);
            } else {
                l.treeNodeClick(e);
            }
        }
    }

    /** The user ticks (or unticks) a node's check box. */
    public void check(String nodeId, boolean checked) {
        TreeNode node = require(nodeId);
        if (checked) {
            treeState.checked.put(node.getId(), nodeMap(node));
        } else {
            treeState.checked.remove(node.getId());
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, node.getParentid(), node.getId(), checked);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(e);
        }
    }

    /** The user expands a node whose children are not loaded yet. */
    public void queryChildren(String nodeId) {
        TreeNode node = require(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, node.getParentid(), node.getId());
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    private TreeNode require(String nodeId) {
        TreeNode node = findNode(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("tree " + key + " has no node " + nodeId);
        }
        return node;
    }

    /** The node as the client describes it: its properties and whether it has children. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> nodeMap(TreeNode node) {
        Map<String, Object> map = new LinkedHashMap<>((Map<String, Object>) JSON.toJSON(node));
        Object children = map.get("children");
        map.put("isParent", children instanceof Collection && !((Collection<?>) children).isEmpty());
        return map;
    }

    private void client(String method, Object... args) {
        if (clientViewProxy != null) {
            clientViewProxy.invokeControlMethod(key, method, args);
        }
    }

    /**
     * The tree's state on the client: the focused node and the checked nodes.
     */
    public static class TreeState {

        private Map<String, Object> focusNode;

        private final Map<String, Map<String, Object>> checked = new LinkedHashMap<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return new ArrayList<>(checked.values());
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked.keySet());
        }
    }
}
