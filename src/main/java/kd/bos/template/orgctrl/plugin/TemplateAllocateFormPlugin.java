/*
 * List plugin for allocating records to organizations. It shows a bill list of the entity named by
 * entityNumber, limited to the caller's ids, next to an organization tree. Search fields and the
 * assignment query are kept in the page cache under "search" and "assignQuery", and the inner data
 * provider turns both into filters each time the list is refreshed. btn_assign allocates the
 * selected rows to every checked organization; btn_assign_query narrows the list to records
 * already allocated to the checked organizations.
 */
package kd.bos.template.orgctrl.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.template.orgctrl.service.PrintTemplateDataService;

/**
 * Description:模板分配插件
 *
 */
public class TemplateAllocateFormPlugin extends AbstractListPlugin
		implements SearchEnterListener, CreateListDataProviderListener {

	private static Log logger = LogFactory.getLog(TemplateAllocateFormPlugin.class);
	private static final String TREE_VIEW = "treeviewap";
	private static final String BILL_LIST = "billlistap";
	/**
	 * Resource project passed to every loadKDString call in this class.
	 */
	private static final String INTEL_FLAG_KEY = "bos-noteprint";

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners("btn_assign", "btn_assign_query");
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
		BillList billList = this.getControl(BILL_LIST);
		billList.addCreateListDataProviderListener(this);
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		// The entityNumber parameter chooses the bill form, so the list shows records of that
		// entity.
		billList.setBillFormId(entityNumber);
	}

	/**
	 * 使用自定义ListDataProvider，按传入的id和搜索条件过滤数据
	 *
	 * @param evt
	 */
	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs evt) {
		// The provider holds no state of its own and reads the ids and cached conditions from the
		// view on each query.
		evt.setListDataProvider(new InnerListDataProvider());
	}

	/**
	 * 自定义ListDataProvider
	 *
	 */
	class InnerListDataProvider extends ListDataProvider {

		@Override
		public int getRealCount() {
			return super.getRealCount();
		}

		/**
		 * 构建列表查询过滤条件
		 * 
		 * @return
		 */
		public List<QFilter> getQFilters() {
			// The filters are rebuilt on every query, starting with id in the caller's ids so the
			// list stays within that set.
			List<Long> ids = (List<Long>) TemplateAllocateFormPlugin.this.getView().getFormShowParameter()
					.getCustomParam("ids");
			QFilter idFilter = new QFilter("id", "in", ids);
			List<QFilter> qFilters = new ArrayList<>();
			qFilters.add(idFilter);
			String searchCondition = TemplateAllocateFormPlugin.this.getPageCache().get("search");
			if (StringUtils.isNotBlank(searchCondition)) {
				// 处理全文检索
				List<Map<String, Object>> searchFields = SerializationUtils.fromJsonStringToList(searchCondition,
						Map.class);
				// Each search entry becomes a full-text filter on the pseudo-field "1" with the
				// value "fields#words"; for example, fieldName [number, name] and value [a, b]
				// give "number,name#a b".
				for (Map<String, Object> field : searchFields) {
					List<String> filedList = (List<String>) field.get("fieldName");
					List<String> text = (List<String>) field.get("value");
					StringBuilder likeValue = new StringBuilder();
					likeValue.append(String.join(",", filedList));
					likeValue.append("#");
					likeValue.append(String.join(" ", text));
					qFilters.add(new QFilter("1", "ftlike", likeValue));
				}
			}
			// 分配查询：只显示分配给所选组织的模板
			String assigned = TemplateAllocateFormPlugin.this.getPageCache().get("assignQuery");
			// The ids from the assignment query are added as a second id filter alongside the
			// caller's ids; an empty stored set is still non-blank text and still adds a filter.
			if (StringUtils.isNotBlank(assigned)) {
				qFilters.add(new QFilter("id", "in", SerializationUtils.fromJsonStringToList(assigned, Long.class)));
			}
			return qFilters;
		}
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
		BillList billList = this.getControl(BILL_LIST);
		// Null search fields clear the stored search; otherwise they are saved, and the refresh
		// makes the provider apply them.
		if (searchFields == null) {
			getPageCache().remove("search");
		} else {
			getPageCache().put("search", SerializationUtils.toJsonString(searchFields));
		}
		billList.refresh();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if ("btn_assign".equals(control.getKey())) {
			this.allocate();
		} else if ("btn_assign_query".equals(control.getKey())) {
			this.assignQuery();
		}
	}

	/**
	 * 分配查询：列表显示分配给选中组织的模板，未选组织时显示全部
	 */
	private void assignQuery() {
		TreeView treeView = this.getView().getControl(TREE_VIEW);
		List<Long> orgIds = new ArrayList<>();
		for (String orgID : treeView.getTreeState().getCheckedNodeIds()) {
			// Checked node ids must parse as longs.
			orgIds.add(Long.valueOf(orgID));
		}
		// With no organization checked, the filter is removed so the list shows all of the
		// caller's ids again.
		if (orgIds.isEmpty()) {
			getPageCache().remove("assignQuery");
		} else {
			Set<Object> dataIds = new HashSet<>();
			for (Map<String, Object> data : PrintTemplateDataService.getAllocateDataByUseOrg(orgIds)) {
				// Collects the dataId of every allocation row for the checked organizations, with
				// duplicates removed by the set.
				dataIds.add(data.get("dataId"));
			}
			getPageCache().put("assignQuery", SerializationUtils.toJsonString(dataIds));
		}
		BillList billList = this.getControl(BILL_LIST);
		billList.refresh();
	}

	/**
	 * 批量分配数据
	 */
	private void allocate() {
		BillList billList = this.getControl(BILL_LIST);
		ListSelectedRowCollection col = billList.getSelectedRows();
		if (col.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的数据。",
					"TemplateAllocateFormPlugin_0", INTEL_FLAG_KEY, new Object[0]));
			return;
		}
		// 获取数据id集合
		List<Long> dataIDs = new ArrayList<>();
		for (ListSelectedRow row : col) {
			// The primary key is converted through its string form, so it must be numeric text.
			dataIDs.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
		}
		// 获取选中的组织id集合
		TreeView treeView = this.getView().getControl(TREE_VIEW);
		List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
		if (orgIDs.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。",
					"TemplateAllocateFormPlugin_1", INTEL_FLAG_KEY, new Object[0]));
			return;
		}
		// The set drops repeated organization ids before allocating.
		Set<Long> orgIds = new HashSet<>(orgIDs.size());
		for(String orgID : orgIDs){
			orgIds.add(Long.valueOf(orgID));
		}
		// A failure logs the error, shows a tip and returns, so the success tip appears only when
		// batchAllocate finishes without throwing.
		try {
			// 分配组织
			PrintTemplateDataService.batchAllocate(dataIDs, orgIds);
		} catch (Exception e) {
			logger.error("批量分配数据异常", e);
			this.getView().showTipNotification(ResManager.loadKDString("数据分配失败。", "TemplateAllocateFormPlugin_2",
					INTEL_FLAG_KEY, new Object[0]));
			return;
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("数据分配成功。",
				"TemplateAllocateFormPlugin_3", INTEL_FLAG_KEY, new Object[0]));
	}
}
