/*
 * Runs a tree picker dialog: it builds the tree from the JSON root node in the "treenodes" show
 * parameter and returns the chosen node's JSON to the parent form. The "ismulti" parameter, read
 * again on every call, switches between single selection (one clicked, non-parent node) and multi
 * selection (checked nodes, optionally pre-checked from "nodeids"). Click, check and double-click
 * handlers keep the current choice as a JSON string in the page cache under "nodes". The OK button
 * and a double-click read that entry, validate it, and return it unchanged.
 */
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Tree picker form: shows the node tree passed in the "treenodes" show parameter and returns the
 * chosen node (in multi mode the checked nodes) to the parent form.
 */
public class Variablefieldf7Plugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {

    private static final String CustParamKey_TreeNodes = "treenodes";
    private static final String CustParamKey_IsMulti = "ismulti";
    private static final String CustParamKey_SelectedNodeIds = "nodeids";

    private final static String Key_btnOK = "btnok";
    private final static String Key_btnCancel = "btncancel";
    private final static String Key_TreeView = "tv_fields";

    /**
     * Page-cache key for the current selection: a single node map in single mode, or a list of
     * node maps in multi mode.
     */
    private final static String CacheKey_SelectedNodes = "nodes";

    @Override
    public void initialize() {
        super.initialize();

        this.addClickListeners(new String[]{Key_btnOK, Key_btnCancel});

        TreeView tv = this.getView().getControl(Key_TreeView);
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);

        // The mode is fixed when the form initialises; fillTreeNodes sets multi again after the
        // tree is loaded.
        if (this.isMultiSelected()) {
            tv.setMulti(true);
        } else {
            tv.setMulti(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The show parameter holds the whole tree as JSON; a blank value yields only a placeholder
        // root.
        String json = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);

        fillTreeNodes(json);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            this.btnOk();
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // In multi mode a plain click must not replace the cached checked list with one focused
        // node.
        if (this.isMultiSelected()) {
            return;
        }

        TreeView treeView = (TreeView) e.getSource();
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        // Each click overwrites the cache, so only the last focused node is returned.
        this.getPageCache().put(CacheKey_SelectedNodes, SerializationUtils.toJsonString(focusNode));
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        this.getPageCache().put(CacheKey_SelectedNodes, SerializationUtils.toJsonString(checkedNodes));
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        // In multi mode the cached checked list is kept, so a double-click acts like OK on the
        // current checks.
        if (!this.isMultiSelected()) {
            this.getPageCache().put(CacheKey_SelectedNodes, SerializationUtils.toJsonString(focusNode));
        }
        this.btnOk();
    }

    private void btnOk() {
        String selectNodes = this.getPageCache().get(CacheKey_SelectedNodes);

        // A blank cache means no node has been clicked (or checked) since the form opened; in multi
        // mode the cached checked list may also be empty.
        if (StringUtils.isBlank(selectNodes) || "[]".equals(selectNodes)) {
            String msg = ResManager.loadKDString("请选择映射字段", "Variablefieldf7Plugin_0", "bos-form-business");
            this.getView().showMessage(msg);
            return;
        }

        // Only single mode is checked for parents; in multi mode checked parent nodes are returned
        // as well.
        if (!this.isMultiSelected()) {
            Map<String, Object> focusNode = SerializationUtils.fromJsonString(selectNodes, Map.class);
            if ("true".equals(focusNode.get("isParent").toString())) {
                String msg = ResManager.loadKDString("请勿选择父节点", "Variablefieldf7Plugin_1", "bos-form-business");
                this.getView().showMessage(msg);

                return;
            }
        }

        // Returns the cached JSON string as it is (the focused node, or in multi mode the checked
        // list), not the parsed Map or List.
        this.getView().returnDataToParent(selectNodes);
        this.getView().close();
    }

    private boolean isMultiSelected() {
        String isMulti = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_IsMulti);
        // Only the exact string "true" turns on multi mode; a missing or other value means single
        // mode.
        if ("true".equals(isMulti)) {
            return true;
        }

        return false;
    }

    private void fillTreeNodes(String strJson) {
        if (StringUtils.isBlank(strJson)) {
            // Placeholder root with id "0", so the form still shows a tree when no nodes were
            // passed.
            TreeNode root = new TreeNode("", "0", ResManager.loadKDString("单据字段列表", "QuerySelectFieldList_0", "bos-designer-plugin"));
            TreeView tree = this.getView().getControl(Key_TreeView);
            tree.addNode(root);

            return;
        }

        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);

        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(rootNode);

        // Pre-checking only happens in multi mode; in single mode "nodeids" is ignored.
        if (this.isMultiSelected()) {
            tree.setMulti(true);

            String cacheNodeIds = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_SelectedNodeIds);
            if (StringUtils.isNotBlank(cacheNodeIds)) {
                String[] arr = StringUtils.split(cacheNodeIds, ",");

                List<TreeNode> selectedNodes = new ArrayList<>();
                for (String nodeId : arr) {
                    // Ids not found in the tree are skipped, so "a,b,x" with no node "x" checks
                    // two nodes.
                    TreeNode node = rootNode.getTreeNode(nodeId, 5);
                    if (node != null) {
                        selectedNodes.add(node);
                    }
                }

                if (selectedNodes.size() > 0) {
                    tree.checkNodes(selectedNodes);
                    // Seeds the cache with the pre-checked nodes so OK works without any new check
                    // event; if no ids match, the cache stays empty.
                    this.getPageCache().put(CacheKey_SelectedNodes, SerializationUtils.toJsonString(selectedNodes));
                }
            }
        }
    }

}
