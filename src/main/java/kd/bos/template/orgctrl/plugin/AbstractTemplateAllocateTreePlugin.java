/*
 * Base list plugin that loads a whole organization tree from PrintTemplateDataService, lets the
 * user search it, and checks or unchecks a node together with its descendants. Before binding, the
 * tree is rebuilt and two JSON copies are put in the page cache: the flat node list and a map
 * keyed by node id. The search and check handlers deserialize those cached copies on every event,
 * so they depend on beforeBindData having found a non-empty tree. Subclasses supply the control
 * keys of the tree, the search box and the include-children field. Because every node is added up
 * front, lazy child queries do nothing.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;

/**
 * 模板分配主插件
 * 
 */
public abstract class AbstractTemplateAllocateTreePlugin extends AbstractListPlugin
		implements SearchEnterListener, TreeNodeCheckListener, TreeNodeQueryListener {

	/**
	 * 获取树界面标识
	 * 
	 * @return
	 */
	public abstract String getTreePluginKey();

	/**
	 * 获取搜索框标识
	 * 
	 * @return
	 */
	public abstract String getTreeSearchPluginKey();

	/**
	 * 获取包含子组织的标识
	 * 
	 * @return
	 */
	public abstract String getTreeIncludeChildPluginKey();

	@Override
	public void initialize() {
		super.initialize();
		TreeView tvLeft = (TreeView) this.getControl(this.getTreePluginKey());
		// This plugin acts as both the query and the check listener for the tree; the query
		// callback is empty because all nodes are added at bind time.
		tvLeft.addTreeNodeQueryListener(this);
		tvLeft.addTreeNodeCheckListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Search searchTree = (Search) this.getControl(this.getTreeSearchPluginKey());
		searchTree.addEnterListener(this);
	}

	/**
	 * 绑定数据前动作
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 重组织树
		Tuple<List<TreeNode>, Map<String, TreeNode>> result = PrintTemplateDataService.getAllUserPermOrgTree();
		// item1 is the flat node list given to the tree; item2 is looked up by node id in
		// treeNodeCheck to get the checked node's properties.
		List<TreeNode> treeNodes = result.item1;
		// With an empty list the tree keeps its current nodes and nothing is cached, so search and
		// treeNodeCheck would find no cached list or map.
		if (!treeNodes.isEmpty()) {
			TreeView tvLeft = (TreeView) this.getControl(this.getTreePluginKey());
			// Clearing before adding keeps a second bind from stacking a duplicate copy of the
			// tree.
			tvLeft.deleteAllNodes();
			tvLeft.addNodes(treeNodes);
			// 存储缓存
			this.getView().getPageCache().putBigObject("allOrgListKey", SerializationUtils.toJsonString(treeNodes));
			// The map is cached separately from the list because treeNodeCheck reads one node's
			// parentid, text, data, leaf, children and longNumber by id, while searching and
			// descendant lookup scan the list.
			this.getView().getPageCache().putBigObject("allOrgMapKey", SerializationUtils.toJsonString(result.item2));
		}
	}

	/**
	 * 绑定数据后动作
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 动态修改控件属性
		Map<String, Object> treeParams = new HashMap<>();
		treeParams.put("cpn", Boolean.FALSE);
		treeParams.put("bigDataRender", Boolean.TRUE);
		// The tree's cpn metadata is set to false and bigDataRender to true, applied through
		// updateControlMetadata once data is bound.
		this.getView().updateControlMetadata(this.getTreePluginKey(), treeParams);
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		String searchText = searchEnterEvent.getText();
		TreeView treeView = this.getView().getControl(this.getTreePluginKey());
		// 先取消所有选中项
		List<String> checkNodes = treeView.getTreeState().getCheckedNodeIds();
		treeView.uncheckNodes(checkNodes);
		// 执行查询
		if (StringUtils.isNotBlank(searchText)) {
			// The cached full list is searched rather than the live tree, so any node can match
			// whatever its expanded state.
			String allOrgStr = this.getView().getPageCache().getBigObject("allOrgListKey");
			List<TreeNode> treeNodes = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
			List<TreeNode> result = searchNode(searchText, treeNodes);
			// Matches are checked and their ancestors expanded; with no match a tip is shown and
			// nothing stays checked.
			if (!CollectionUtils.isEmpty(result)) {
				checkAndExpendTreeView(result, treeNodes, treeView);
			} else {
				this.getView()
						.showTipNotification(ResManager.loadKDString("未搜索到数据。",
								"AbstractTemplateAllocateTreePlugin_0", "bos-noteprint", new Object[0]));
			}
		}
	}

	/**
	 * 根据搜索文本，查找对应的树节点
	 *
	 * @param text
	 * @param treeNodes
	 * @return
	 */
	private List<TreeNode> searchNode(String text, List<TreeNode> treeNodes) {
		List<TreeNode> result = new ArrayList<>(10);
		for (TreeNode treeNode : treeNodes) {
			// Matching is a case-sensitive substring test on the node text or the string form of
			// its data; for example "01" matches data "0102". A node with null data or text would
			// throw here.
			String number = treeNode.getData().toString();
			String name = treeNode.getText();
			if (name.contains(text) || number.contains(text)) {
				result.add(treeNode);
			}
		}
		return result;
	}

	/**
	 * 回显到树结构
	 *
	 * @param result
	 * @param treeNodes
	 * @param treeView
	 */
	private void checkAndExpendTreeView(List<TreeNode> result, List<TreeNode> treeNodes, TreeView treeView) {
		// Ancestors are gathered first; when several matches share an ancestor it appears several
		// times in the list, which only repeats the expand call.
		List<TreeNode> parentNodes = getParentTreeNode(result, treeNodes);
		// 先勾选，再展开
		treeView.checkNodes(result);
		// Every ancestor up to the root is expanded, not only the direct parent, so deeply nested
		// matches become visible.
		for (TreeNode parentNode : parentNodes) {
			treeView.expand(parentNode.getId());
		}
	}

	/**
	 * 根据子树结构获取父树结构
	 *
	 * @param result
	 * @param treeNodes
	 * @return
	 */
	private List<TreeNode> getParentTreeNode(List<TreeNode> result, List<TreeNode> treeNodes) {
		List<TreeNode> parentNodes = new ArrayList<>();
		// Each match adds its whole ancestor chain to the shared list.
		for (TreeNode temp : result) {
			initParentTreeNode(temp, treeNodes, parentNodes);
		}
		return parentNodes;
	}

	/**
	 * 递归查找父对象集合
	 *
	 * @param current
	 * @param treeNodes
	 * @param result
	 */
	private void initParentTreeNode(TreeNode current, List<TreeNode> treeNodes, List<TreeNode> result) {
		// Scans the flat list for the node whose id equals current's parentid, adds it, and
		// recurses from it until a parent with an empty parentid is reached. For example, a match
		// with parentid "2", where node "2" has parentid "1" and node "1" has parentid "", adds
		// node 2 and then node 1.
		for (TreeNode treeNode : treeNodes) {
			if (current.getParentid().equals(treeNode.getId())) {
				result.add(treeNode);
				if (!"".equals(treeNode.getParentid())) {
					initParentTreeNode(treeNode, treeNodes, result);
				}
			}
		}
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent event) {
		// The include-children field must hold a non-null Boolean for this unboxing cast to
		// succeed.
		boolean includeChild = (boolean) this.getModel().getValue(this.getTreeIncludeChildPluginKey());
		TreeView tvLeft = (TreeView) this.getControl(this.getTreePluginKey());
		String checkedNodeId = event.getNodeId().toString();
		String allOrgStr = this.getView().getPageCache().getBigObject("allOrgListKey");
		String allOrgMapStr = this.getView().getPageCache().getBigObject("allOrgMapKey");
		List<TreeNode> treeNodes = SerializationUtils.fromJsonStringToList(allOrgStr, TreeNode.class);
		// The map is parsed with only Map as its target type, so each node comes back as a
		// property map and is read by key, such as currentNode.get("longNumber").
		@SuppressWarnings("unchecked")
		Map<String, LinkedHashMap<String, Object>> treeNodeMap = (Map<String, LinkedHashMap<String, Object>>) SerializationUtils
				.fromJsonString(allOrgMapStr, Map.class);
		boolean isChecked = event.getChecked();
		// currentNode must be found by the event's node id for any of the branches below to work.
		LinkedHashMap<String, Object> currentNode = treeNodeMap.get(checkedNodeId);
		if (isChecked) {
			// With include-children on, checking selects the node plus every descendant found by
			// longNumber prefix in the cached list.
			if (includeChild) {
				// 包含子,获取LongNumber大于当前的
				List<TreeNode> children = getChildren(currentNode, treeNodes);
				tvLeft.checkNodes(children);
			} else {
				// 只选择当前节点
				TreeNode treeNode = new TreeNode(currentNode.get("parentid").toString(), currentNode.get("id").toString(),currentNode.get("text").toString());
				// A TreeNode is rebuilt because checkNode takes one; leaf goes through
				// String.valueOf, so a missing value parses as false, and children is kept only
				// when it deserialized as a List.
				treeNode.setData(currentNode.get("data"));
				treeNode.setLeaf(Boolean.parseBoolean(String.valueOf(currentNode.get("leaf"))));
				treeNode.setChildren(currentNode.get("children") instanceof List ? (List<TreeNode>)currentNode.get("children") : null);
				treeNode.setLongNumber(currentNode.get("longNumber").toString());
				tvLeft.checkNode(treeNode);
			}
		} else {
			// Unchecking with include-children clears by id the same node set that the check
			// branch would select.
			if (includeChild) {
				// 包含子,取消选中当前节点和子节点
				List<TreeNode> children = getChildren(currentNode, treeNodes);
				List<String> nodeId = new ArrayList<>(children.size());
				for (TreeNode temp : children) {
					nodeId.add(temp.getId());
				}
				tvLeft.uncheckNodes(nodeId);
			} else {
				// 只取消当前节点
				tvLeft.uncheckNode(currentNode.get("id").toString());
			}
		}
	}

	/**
	 * Reads the prefix from the property-map form of the node and scans the whole cached list on
	 * every call.
	 */
	private List<TreeNode> getChildren(LinkedHashMap<String, Object> treeNode, List<TreeNode> treeNodes) {
		List<TreeNode> children = new ArrayList<>(10);
		// Match on longNumber, which includes the node itself; for example "01" selects "01" and
		// "01!0101" but not the sibling "011".
		String number = treeNode.get("longNumber").toString();
		for (TreeNode temp : treeNodes) {
			String longNumber = temp.getLongNumber();
			if (longNumber.equals(number) || longNumber.startsWith(number + "!")) {
				children.add(temp);
			}
		}
		return children;
	}

	/**
	 * Left empty because beforeBindData adds the complete tree at once, so there are no child
	 * nodes to fetch when a node is expanded.
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		// 流程一次性将数据加载好
	}
}
