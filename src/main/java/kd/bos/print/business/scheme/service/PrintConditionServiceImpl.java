/*
 * Matches bills to print templates through the enabled conditions stored for a form.
 * loadConditions reads them in fseq order. match then runs one query per condition, limited to the
 * bills not yet placed, so each bill goes to the first condition it satisfies and stays there.
 * buildPrintJobByCondition turns each template's bills into one PrintJob, and
 * getMatchIdsWithTemplate returns the same grouping without jobs.
 */
package kd.bos.print.business.scheme.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 打印条件服务：单据按打印方案中配置的打印条件匹配打印模板。条件存于 t_svc_printcondition，每行为一个
 * 单据（fformid）的一个模板（fprinttplid）的条件（fcondition，过滤条件 JSON，空为无条件），按 fseq
 * 顺序匹配，单据取第一个满足的条件的模板；只用启用（fenable = '1'）的条件。
 * 由 kd.bos.condition.PrintConditionUtils 按类名反射调用，须有公共无参构造。
 */
public class PrintConditionServiceImpl {

    /**
     * fid breaks ties between equal fseq values so that the matching order is deterministic.
     */
    private static final String SELECT_CONDITIONS = "select fprinttplid, fcondition from t_svc_printcondition"
            + " where fformid = ? and fenable = '1' order by fseq, fid";

    public PrintConditionServiceImpl() {
    }

    /**
     * 单据是否配置了新打印条件。
     *
     * @param entityTypeId 单据标识
     * @return 有启用的打印条件时为 true
     */
    public Boolean haveNewPrintCondition(String entityTypeId) {
        // Any single enabled row is enough, because the callback returns as soon as rs.next()
        // finds one.
        return DB.query(DBRoute.basedata, "select 1 from t_svc_printcondition where fformid = ? and fenable = '1'",
                new Object[] {entityTypeId}, rs -> rs.next());
    }

    /**
     * 按打印条件构造打印任务：每个匹配到的模板一个任务（打印其匹配的单据）。
     *
     * @param billFormNumber 单据标识
     * @param pkIds          单据主键
     * @param view           单据视图（任务的页面）
     * @param printer        打印机（空串为未指定）
     * @param caption        任务名称
     * @param wfParams       工作流参数（打印条件只按单据数据匹配，不使用）
     * @return status："0" 成功；jobs：打印任务；unMatchBillIds：未匹配到模板的单据主键；
     *         unUseTempIds：配置了条件的模板（只供满足其条件的单据使用，为未匹配的单据选模板时屏蔽）
     */
    public Map<String, Object> buildPrintJobByCondition(String billFormNumber, List<Object> pkIds, IFormView view,
            Object printer, String caption, Map<String, Object> wfParams) {
        // The conditions are loaded once and reused for both matching and the unUseTempIds list,
        // so both see the same snapshot.
        List<String[]> conditions = loadConditions(billFormNumber);
        List<Object> unMatch = new ArrayList<>();
        Map<Object, List<Object>> matched = match(billFormNumber, pkIds, conditions, unMatch);
        List<PrintJob> jobs = new ArrayList<>(matched.size());
        // matched is a LinkedHashMap, so jobs come out in the order in which each template first
        // matched.
        for (Map.Entry<Object, List<Object>> entry : matched.entrySet()) {
            PrintJob job = new PrintJob(view.getPageId(), billFormNumber);
            job.setBillIds(entry.getValue());
            job.setTemplateId(entry.getKey());
            job.setName(caption);
            // A blank printer leaves the job's printer unset.
            if (StringUtils.isNotBlank(printer)) {
                job.setPrinterId(printer);
            }
            jobs.add(job);
        }
        // This collects every template that has an enabled condition, even if no bill matched it,
        // without duplicates and in condition order. For example, conditions for A, A and B give
        // [A, B].
        Set<String> conditionTpls = new LinkedHashSet<>();
        for (String[] condition : conditions) {
            conditionTpls.add(condition[0]);
        }
        Map<String, Object> result = new HashMap<>(8);
        // The status is always "0". Failures surface as exceptions rather than as another status.
        result.put("status", "0");
        result.put("jobs", jobs);
        result.put("unMatchBillIds", unMatch);
        result.put("unUseTempIds", new ArrayList<>(conditionTpls));
        return result;
    }

    /**
     * 打印模板与其匹配的单据主键。
     *
     * @param billFormNumber 单据标识
     * @param pkIds          单据主键
     * @return 模板id -> 单据主键（未匹配任何模板的单据不在其中）
     */
    public Map<Object, List<Object>> getMatchIdsWithTemplate(String billFormNumber, List<Object> pkIds) {
        // The unmatched list is thrown away here. Only the grouping is returned.
        return match(billFormNumber, pkIds, loadConditions(billFormNumber), new ArrayList<>());
    }

    /** 启用的条件：{模板id, 条件 JSON}，按匹配顺序。 */
    private List<String[]> loadConditions(String billFormNumber) {
        return DB.query(DBRoute.basedata, SELECT_CONDITIONS, new Object[] {billFormNumber}, rs -> {
            List<String[]> list = new ArrayList<>();
            while (rs.next()) {
                // Column 1 is the template id and column 2 is the condition JSON. A null or blank
                // condition is treated by match as unconditional.
                list.add(new String[] {rs.getString(1), rs.getString(2)});
            }
            return list;
        });
    }

    /**
     * 依次按条件查出剩余单据中满足的，归入条件的模板；剩下的单据放入 unMatch（保持传入顺序）。
     */
    private Map<Object, List<Object>> match(String billFormNumber, List<Object> pkIds, List<String[]> conditions,
            List<Object> unMatch) {
        Map<Object, List<Object>> result = new LinkedHashMap<>();
        // The copy lets removeAll shrink the list without touching the caller's list. A null pkIds
        // is treated as empty.
        List<Object> remaining = new ArrayList<>(pkIds == null ? new ArrayList<>() : pkIds);
        // With no bills or no conditions, every bill is unmatched, and no metadata lookup or query
        // is made.
        if (remaining.isEmpty() || conditions.isEmpty()) {
            unMatch.addAll(remaining);
            return result;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormNumber);
        String pkName = entityType.getPrimaryKey().getName();
        for (String[] condition : conditions) {
            if (remaining.isEmpty()) {
                break;
            }
            List<QFilter> filters = new ArrayList<>(2);
            // Limiting each query to the remaining bills is what makes the first satisfied
            // condition win.
            filters.add(new QFilter(pkName, "in", remaining));
            // A blank condition adds no filter, so it takes every bill still remaining and leaves
            // nothing for later conditions.
            if (StringUtils.isNotBlank(condition[1])) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(condition[1], FilterCondition.class);
                FilterBuilder builder = new FilterBuilder(entityType, filterCondition, true);
                builder.buildFilter(false);
                // A condition that builds no QFilter adds no restriction beyond the key filter.
                if (builder.getQFilter() != null) {
                    filters.add(builder.getQFilter());
                }
            }
            DynamicObjectCollection rows = QueryServiceHelper.query(billFormNumber, pkName,
                    filters.toArray(new QFilter[0]));
            // Keys are compared as strings, so a caller's "1001" matches a Long 1001 returned by
            // the query.
            Set<String> hit = new LinkedHashSet<>();
            for (DynamicObject row : rows) {
                hit.add(String.valueOf(row.get(pkName)));
            }
            List<Object> ids = new ArrayList<>();
            // Walking remaining rather than the query rows keeps the caller's order and the
            // caller's key objects.
            for (Object pk : remaining) {
                if (hit.contains(String.valueOf(pk))) {
                    ids.add(pk);
                }
            }
            if (!ids.isEmpty()) {
                // A template named by several conditions collects the bills from all of them under
                // one key.
                result.computeIfAbsent(condition[0], k -> new ArrayList<>()).addAll(ids);
                // removeAll drops every equal key, so a key passed twice is placed twice and then
                // removed entirely.
                remaining.removeAll(ids);
            }
        }
        unMatch.addAll(remaining);
        return result;
    }
}
