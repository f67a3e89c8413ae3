/*
 * Loads the rows a print template needs for one data source and turns them into DataRowSet
 * objects. getData lets plugins cancel or replace the load, and sends each DsType to its own
 * source: MAIN and REF bill or basedata sources go to queryData, CUSTOM to CustomDataProvider, and
 * the two approval types to WorkflowDataProvider. queryData gathers header, entry and attachment
 * fields from the source and its children, queries the form with the base filter, then converts
 * each row and adds attachment names. The main entity type is set at the start of queryData, and
 * getEntityType reads it, so that order must hold.
 */
package kd.bos.print.service.dataprovider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.FormDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.datasource.WorkflowDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.typeparse.AbstractTypeParser;
import kd.bos.print.typeparse.TypeParserFactory;

public class QueryDataProvider extends BaseDataProvider {

    /**
     * Type parsers cached by entity name; only parseSpecialField reads or fills this map.
     */
    private Map<String, List<AbstractTypeParser>> parserMap = new HashMap<>(16);
    /**
     * Set up again for each query with the current main entity type; it turns each loaded object
     * into one DataRowSet.
     */
    private PrintDataHelper dataHelper = new PrintDataHelper();

    @Override
    public List<DataRowSet> getData(PrtDataSource dataSource) {
        // Starts empty, so a DsType with no branch below returns an empty list, though the
        // after-load event still runs on it.
        List<DataRowSet> rowSetList = Collections.EMPTY_LIST;
        PrintPluginProxy pluginProxy = this.getPluginProxy();
        if (pluginProxy != null) {
            BeforeLoadDataEvent evt = new BeforeLoadDataEvent(dataSource, rowSetList);
            pluginProxy.fireBeforeLoadData(evt);
            // A cancelled load returns the plugin's rows at once, and the after-load event is not
            // fired for them.
            if (evt.isCancleLoadData()) {
                return evt.getDataRowSets();
            }
        }

        DsType dsType = dataSource.getDsType();
        if (dsType == DsType.MAIN || dsType == DsType.REF) {
            FormDataSource formDataSource = (FormDataSource) dataSource;
            MainEntityType mainEntityType = formDataSource.getMainEntityType();
            if (mainEntityType instanceof BillEntityType || mainEntityType instanceof BasedataEntityType) {
                rowSetList = this.queryData(formDataSource);
            } else {
                // Only bill and basedata entities can be queried; any other MAIN or REF entity
                // type gives no rows.
                rowSetList = Collections.EMPTY_LIST;
            }
        } else if (dsType == DsType.CUSTOM) {
            // A new provider is made for each call and is given this provider's plugin proxy.
            CustomDataProvider dataProvider = new CustomDataProvider();
            dataProvider.setPluginProxy(this.getPluginProxy());
            rowSetList = dataProvider.getData(dataSource);
        } else if (dsType == DsType.APPROVELINE) {
            rowSetList = WorkflowDataProvider.getWorkflowApproveLine((WorkflowDataSource) dataSource);
        } else if (dsType == DsType.APPROVEACTIVITY) {
            rowSetList = WorkflowDataProvider.getWorkflowApproveActivity((WorkflowDataSource) dataSource);
        }
        // This runs for every DsType that was not cancelled, and the plugin's list becomes the
        // result.
        if (pluginProxy != null) {
            AfterLoadDataEvent evt = new AfterLoadDataEvent(dataSource, rowSetList);
            pluginProxy.fireAfterLoadData(evt);
            rowSetList = evt.getDataRowSets();
        }
        return rowSetList;
    }

    /**
     * Reads the main entity type set by queryData, so it must only be called after that
     * assignment.
     */
    private EntityType getEntityType(String dsName) {
        Map<String, EntityType> allEntities = getMainEntityType().getAllEntities();
        // Last dotted segment is the entity key; a name with no dot is used whole.
        String dsKey = dsName.substring(dsName.lastIndexOf('.') + 1);
        return allEntities.get(dsKey);
    }

    private List<DataRowSet> queryData(FormDataSource dataSource) {
        MainEntityType mainEntityType = dataSource.getMainEntityType();
        this.setMainEntityType(mainEntityType);
        // Repeats the entity-type check so that a direct call for another type returns nothing
        // instead of querying.
        if (!(mainEntityType instanceof BillEntityType || mainEntityType instanceof BasedataEntityType)) {
            return Collections.EMPTY_LIST;
        }
        this.dataHelper.init(mainEntityType);
        // The query below is made against this form id, not against the main entity type's name.
        String formId = dataSource.getFormId();
        // Collects the header and entry fields after extension; being a set, repeated names
        // collapse before they are joined with commas for the query.
        Set<String> useFields = new HashSet<>();
        List<String> queryField = dataSource.getQueryField();
        // This adds "id" to the data source's own query field list, not to a copy.
        queryField.add("id");
        // Header fields are extended against the main entity type.
        Set<String> useFieldSets = PrintDataHelper.extendFields(new HashSet<>(queryField), this.getMainEntityType(), this.getMainEntityType());
        useFields.addAll(useFieldSets);
        // Raw list that holds the order-by terms, which are joined with commas when the query is
        // sent.
        List sortList = new ArrayList();
        // Rows come back by id, descending.
        sortList.add("id desc");
        List<PrtDataSource> childrenDs = dataSource.getChildrenDs();
        Set<String> attachKeys = new HashSet<>(16);
        // ATTACH children give attachment keys and entry children give fields. A child whose name
        // matches no entity gets null from getEntityType and adds nothing.
        for (PrtDataSource childDs : childrenDs) {
            if (DsType.ATTACH.equals(childDs.getDsType())) {
                attachKeys.addAll(childDs.getQueryField());
                continue;
            }
            // For example, "billhead.entryentity" looks up "entryentity" among all entities of the
            // main type.
            EntityType entityType = getEntityType(childDs.getDsName());
            if (entityType instanceof EntryType) {
                // Entry fields stay unqualified here; extendFields is given the entry type so it
                // can resolve them. "seq" is added only when the entry has that property.
                queryField = childDs.getQueryField();
                queryField.add("id");
                if (entityType.getProperty("seq") != null) {
                    queryField.add("seq");
                }
                useFieldSets = PrintDataHelper.extendFields(new HashSet<>(queryField), this.getMainEntityType(), entityType);
                useFields.addAll(useFieldSets);
            }
        }

        // Created before the filter check, so a source without a filter still creates an ORM but
        // runs no query.
        ORM orm = ORM.create();
        List<QFilter> qFilters = new ArrayList<>();
        QFilter qFilter = dataSource.getQFilter();
        // Without a base filter nothing is queried; the template's filter condition is only added
        // on top of a base filter.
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

        // The base filter comes first in the array, followed by the template condition when there
        // is one.
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        // All matching rows are returned, the highest ids first because of the descending sort.
        DynamicObjectCollection datas = orm.query(formId, useFields.stream().collect(Collectors.joining(",")), filters,
                StringUtils.join(sortList.toArray(), ","));

        // An empty result returns early, so no attachment lookup is made.
        if (datas == null || datas.isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        // String primary keys must match the keys of the attachment map looked up below.
        List<String> ids = datas.stream().map(item -> String.valueOf((item.getPkValue()))).collect(Collectors.toList());
        // Stays empty when the template has no attachment fields, so the per-row check below skips
        // every lookup.
        Map<String, Map<String, List<String>>> dataMap = new HashMap<>();
        if (!attachKeys.isEmpty()) {
            dataMap = AttachDataProvider.getAttachPanelObjs(dataSource, ids, attachKeys);
        }

        List<DataRowSet> rowSetList = new ArrayList<>(10);
        // Rows keep the order of the query result; unlike in the main provider, there is no later
        // re-sort.
        for (DynamicObject dyObj : datas) {
            DataRowSet rowSet = this.dataHelper.toDataRowSet(dyObj, dataSource);
            if (!dataMap.isEmpty()) {
                String pk = String.valueOf(dyObj.getPkValue());
                // Null when the row has no attachments; such rows keep only the fields the helper
                // put in them.
                Map<String,List<String>> data = dataMap.get(pk);
                if (data != null && !data.isEmpty()) {
                    // Only keys found in the row's attachment map are set; keys with no entry are
                    // left out of the row set.
                    for (String attachKey : attachKeys) {
                        if (data.containsKey(attachKey)) {
                            // Several attachment names for one key are joined into one text field,
                            // one name per line.
                            String attachName = StringUtils.join(data.get(attachKey).toArray(), "\n");
                            rowSet.put(attachKey, new TextField(attachName));
                        }
                    }
                }
            }
            rowSetList.add(rowSet);
        }

        return rowSetList;
    }

    /**
     * Runs the enum and print-count type parsers over the loaded objects. Each parser is scanned
     * once and then processes the objects with the given fields.
     */
    private void parseSpecialField(Set<String> useFields, List<DynamicObject> objs, MainEntityType mainEntityType) {
        // Parsers are cached by entity name and scanned against the useFields of the first call.
        // Later calls for the same entity reuse those scans, whatever fields they pass.
        List<AbstractTypeParser> parsers = this.parserMap.get(mainEntityType.getName());
        if (parsers == null) {
            parsers = new ArrayList<>();
            AbstractTypeParser enumParser = TypeParserFactory.getTypeParser(TypeParserFactory.ENUM, useFields, mainEntityType);
            enumParser.scanTypeFields();
            AbstractTypeParser printCountParser = TypeParserFactory.getTypeParser(TypeParserFactory.PRINT_COUNT,
                    useFields, mainEntityType);
            printCountParser.scanTypeFields();
            parsers.add(enumParser);
            parsers.add(printCountParser);
            this.parserMap.put(mainEntityType.getName(), parsers);
        }

        // The parsers run in list order, the enum parser first and then the print-count parser,
        // each over all objects.
        parsers.forEach(parser -> parser.processTypeField(objs, useFields));
    }
}
