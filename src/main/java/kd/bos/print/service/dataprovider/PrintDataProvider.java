/*
 * Turns a print data source into a list of DataRowSet rows, choosing the path by its DsType. A
 * MAIN or REF source either takes the live form data of a page or runs a filtered query through
 * BusinessDataServiceHelper.loadFromCache. CUSTOM sources go to CustomDataProvider and approval
 * sources go to WorkflowDataProvider. A query gathers the fields of the source and its entry
 * children, adds companion fields, and fills attachment names as text. MAIN query results are then
 * reordered by the source's pk list. Before a path converts any row, it sets the main entity type
 * and initialises the shared dataHelper for that entity.
 */
package kd.bos.print.service.dataprovider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.FormDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.datasource.RefDataSource;
import kd.bos.print.core.data.datasource.WorkflowDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.service.dataprovider.utils.DataRowSetHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础模板数据源
 *
 */
public class PrintDataProvider extends BaseDataProvider {

	private Log log = LogFactory.getLog(PrintDataProvider.class);
	private DataRowSetHelper dataHelper = new DataRowSetHelper();
	/**
	 * Upper bound on how many rows a REF source may match; queryData throws once the count goes
	 * above it.
	 */
	private int refQueryCount = ConfigConstUtil.getRefQueryCount();


	/**
	 * Plugins may cancel loading and supply their own rows before any query runs, and may replace
	 * the result afterwards. The MAIN source of a job without pk ids takes the page's data; else
	 * MAIN and REF sources load only bill or basedata entities; any other entity type, or an
	 * unhandled DsType, yields an empty list.
	 */
	@Override
	public List<DataRowSet> getData(PrtDataSource dataSource) {
		// The shared empty list is handed to BeforeLoadDataEvent, so a cancelling plugin returns
		// whatever rows it placed in the event.
		List<DataRowSet> rowSetList = Collections.EMPTY_LIST;
		PrintPluginProxy pluginProxy = this.getPluginProxy();
		if (pluginProxy != null) {
			BeforeLoadDataEvent evt = new BeforeLoadDataEvent(dataSource, rowSetList);
			pluginProxy.fireBeforeLoadData(evt);
			if (evt.isCancleLoadData()) {
				return evt.getDataRowSets();
			}
		}

		DsType dsType = dataSource.getDsType();
		if (dsType == DsType.MAIN || dsType == DsType.REF) {
			FormDataSource formDataSource = (FormDataSource) dataSource;
			MainEntityType mainEntityType = formDataSource.getMainEntityType();
			DynamicObject pageData = getPageData(formDataSource);
			if (pageData != null) {
				// setMainEntityType and dataHelper.init both run before toDataRowSet, so the
				// helper maps fields against this entity. The single page row is wrapped in an
				// ArrayList, a mutable list unlike singletonList.
				this.setMainEntityType(mainEntityType);
				this.dataHelper.init(mainEntityType);
				rowSetList = new ArrayList<>(Collections.singletonList(this.dataHelper.toDataRowSet(pageData, formDataSource)));
			} else if (mainEntityType instanceof BillEntityType || mainEntityType instanceof BasedataEntityType) {
				rowSetList = this.queryData(formDataSource);
			} else {
				rowSetList = Collections.EMPTY_LIST;
			}
		} else if (dsType == DsType.CUSTOM) {
			// A new provider is built on each call and shares this provider's plugin proxy.
			CustomDataProvider dataProvider = new CustomDataProvider();
			dataProvider.setPluginProxy(this.getPluginProxy());
			rowSetList = dataProvider.getData(dataSource);
		} else if (dsType == DsType.APPROVELINE) {
			rowSetList = WorkflowDataProvider.getWorkflowApproveLine((WorkflowDataSource) dataSource);
		} else if (dsType == DsType.APPROVEACTIVITY) {
			rowSetList = WorkflowDataProvider.getWorkflowApproveActivity((WorkflowDataSource) dataSource);
		}
		// The after-load event fires on every path that was not cancelled, including empty
		// results, and its row list replaces the result.
		if (pluginProxy != null) {
			AfterLoadDataEvent evt = new AfterLoadDataEvent(dataSource, rowSetList);
			pluginProxy.fireAfterLoadData(evt);
			rowSetList = evt.getDataRowSets();
		}
		return rowSetList;
	}


	/**
	 * 无主键的主数据源(动态表单、报表打印)：页面(pageId)上表单当前的数据，含未保存的值；没有时为 null。
	 */
	private static DynamicObject getPageData(FormDataSource dataSource) {
		// A source that has a QFilter goes to the query path even when a page id is set.
		if (!(dataSource instanceof MainDataSource) || dataSource.getQFilter() != null
				|| StringUtils.isBlank(((MainDataSource) dataSource).getPageId())) {
			return null;
		}
		IFormView view = SessionManager.getCurrent().getViewNoPlugin(((MainDataSource) dataSource).getPageId());
		// Null when the session has no view for the page or the view has no model.
		return view == null || view.getModel() == null ? null : view.getModel().getDataEntity(true);
	}

	/**
	 * Resolves a child source name to an entity of the main type by the text after its last dot.
	 * For example, "bill.entryentity" looks up "entryentity", and a name without a dot is used
	 * whole. Returns null when no such entity exists.
	 */
	private EntityType getEntityType(String dsName) {
        Map<String, EntityType> allEntities = getMainEntityType().getAllEntities();
        String dsKey = dsName.substring(dsName.lastIndexOf('.') + 1);
        return allEntities.get(dsKey);
    }

	private List<DataRowSet> queryData(FormDataSource dataSource) {
		MainEntityType mainEntityType = dataSource.getMainEntityType();
		this.setMainEntityType(mainEntityType);
		this.dataHelper.init(mainEntityType);
		List<String> queryField = dataSource.getQueryField();
		Set<String> querySetField = new HashSet<>();
		querySetField.addAll(queryField);
        // id is always queried, because sortRowSet reads it back from each row.
        querySetField.add("id");
		List<PrtDataSource> childrenDs = dataSource.getChildrenDs();
		Set<String> attachKeys = new HashSet<>(16);
		for (PrtDataSource childDs : childrenDs) {
		    // Attachment children add no query fields; their keys are filled after the query with
		    // names from AttachDataProvider.
		    if (DsType.ATTACH.equals(childDs.getDsType())) {
		        attachKeys.addAll(childDs.getQueryField());
		        continue;
		    }
            EntityType entityType = getEntityType(childDs.getDsName());
            if (entityType instanceof EntryType) {
                List<String> entryField = childDs.getQueryField();
                // The child's own field list is rewritten in place: its bare id becomes
                // <entry>.id, and <entry>.seq is added when the entry has a seq property. Children
                // that are not entries add nothing.
                entryField.remove("id");
                entryField.add(entityType.getName() + ".id");
                if (entityType.getProperty("seq") != null) {
                    entryField.add(entityType.getName() + ".seq");
                }
                querySetField.addAll(entryField);
            }
        }

		List<QFilter> qFilters = new ArrayList<>();
		QFilter qFilter = dataSource.getQFilter();
		// Without a QFilter nothing is queried and an empty list is returned. The FilterCondition
		// is built into an extra filter only when a QFilter exists.
		if (qFilter != null) {
			qFilters.add(qFilter);
			FilterCondition filterCondition = dataSource.getFilterCondition();
			if (filterCondition != null) {
				FilterBuilder filterBuilder = new FilterBuilder(this.getMainEntityType(), filterCondition, true);
				filterBuilder.buildFilter(true);
				QFilter filter = filterBuilder.getQFilter();
				if (filter != null) {
					qFilters.add(filter);
				}
			}
		} else {
			return Collections.EMPTY_LIST;
		}

		QFilter[] filters = qFilters.toArray(new QFilter[0]);
        StringBuilder orderBy = new StringBuilder();
        // REF sources are counted first with the same filters, and more matches than refQueryCount
        // throws KDBizException; for example, 501 matches against a limit of 500. REF rows are
        // then ordered by primary key descending, while MAIN rows get no order here.
        if (dataSource instanceof RefDataSource) {
            //根据用户设置是否设置了条数上限
            ORM orm = ORM.create();
            int count = orm.count("printQueryData", this.getMainEntityType().getName(), filters);
            if(count > this.refQueryCount){
                throw new KDBizException(String.format(ResManager.loadKDString("关联数据已超过%s条，请检查模板关联条件", "PrintDataProvider_0", "bos-print-service", new Object[0]),this.refQueryCount));
            }
            String idName = this.getMainEntityType().getPrimaryKey().getName();
            orderBy.append(idName).append(" desc");
		}

		// Companion fields must be added before the set is joined into the comma-separated select
		// list.
		extendFields(querySetField, getMainEntityType());
		Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache(
		        this.getMainEntityType().getName(), querySetField.stream().collect(Collectors.joining(",")), filters,
		        orderBy.toString());

		// Primary keys of the loaded objects as strings, used to look up attachment names per
		// object.
		List<String> ids = dyMap.entrySet().stream().map(item -> String.valueOf((item.getKey()))).collect(Collectors.toList());
		Map<String, Map<String, List<String>>> dataMap = new HashMap<>();
		if (!attachKeys.isEmpty()) {
		    dataMap = AttachDataProvider.getAttachPanelObjs(dataSource, ids, attachKeys);
		}

		List<DataRowSet> rowSetList = new ArrayList<>(10);

		for (DynamicObject obj : dyMap.values()) {
			DataRowSet rowSet = this.dataHelper.toDataRowSet(obj, dataSource);
			// For each attachment key present for this pk, the names are joined with newlines into
			// one TextField. For example, a.pdf and b.png become "a.pdf\nb.png". Keys without data
			// stay unset.
			if (!dataMap.isEmpty()) {
                String pk = String.valueOf(obj.getPkValue());
                Map<String,List<String>> data = dataMap.get(pk);
                if (data != null && !data.isEmpty()) {
                    for (String attachKey : attachKeys) {
                        if (data.containsKey(attachKey)) {
                            String attachName = StringUtils.join(data.get(attachKey).toArray(), "\n");
                            rowSet.put(attachKey, new TextField(attachName));
                        }
                    }
                }
            }
			rowSetList.add(rowSet);
		}

		// Only MAIN sources are re-sorted to the caller's pk order; otherwise row order follows
		// the map's iteration.
		if (dataSource instanceof MainDataSource) {
		    sortRowSet(rowSetList, ((MainDataSource) dataSource).getSortPKIds());
        }

		return rowSetList;
	}

	/**
	 * Looks up only the part of each field key before the first dot, so "entry.qty" checks a field
	 * named "entry". A decimal field adds its control property when one is set, and an item-class
	 * field adds its type property. The extras are collected and added after the loop, because
	 * adding to a HashSet while iterating it throws ConcurrentModificationException. The main org
	 * field is added when the entity has one.
	 */
	private void extendFields(Set<String> usedFields, MainEntityType mainEntityType) {
		Iterator<String> it = usedFields.iterator();
		List<String> controlFields = new ArrayList<>(10);
		Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
		while (it.hasNext()) {
			String fieldKey = it.next();
            String[] fieldKeyArr = fieldKey.split("\\.");
            String usedKey = fieldKeyArr[0];
			IDataEntityProperty property = allFields.get(usedKey);
			if (property instanceof DecimalProp) {
				DecimalProp decimalProp = (DecimalProp) property;
				String controlPropName = decimalProp.getControlPropName();
				if (StringUtils.isNotBlank(controlPropName)) {
					controlFields.add(controlPropName);
				}
			} else if (property instanceof ItemClassProp) {
				String typePropName = ((ItemClassProp) property).getTypePropName();
				controlFields.add(typePropName);
			}
		}
		usedFields.addAll(controlFields);
        String mainOrg = mainEntityType.getMainOrg();
        if (StringUtils.isNotBlank(mainOrg)) {
            usedFields.add(mainOrg);
        }
    }


	/**
	 * Orders rows by the position of their id value in sortPKIds using indexOf. An id missing from
	 * the list gets -1 and sorts first. The id must equal a list element, type included, to be
	 * found: a Long id against a String pk gives -1. Collections.sort is stable, so tied rows keep
	 * their load order.
	 */
	private void sortRowSet(List<DataRowSet> rowSetList, List<Object> sortPKIds) {
		Collections.sort(rowSetList, new Comparator<DataRowSet>() {
            @Override
            public int compare(DataRowSet o1, DataRowSet o2) {
                Field fieldOne = o1.getField("id");
                Object valueOne = fieldOne.getValue();
                Field fieldTwo = o2.getField("id");
                Object valueTwo = fieldTwo.getValue();
                int io1 = sortPKIds.indexOf(valueOne);
                int io2 = sortPKIds.indexOf(valueTwo);
                return io1 - io2;
            }
		});
	}
}
