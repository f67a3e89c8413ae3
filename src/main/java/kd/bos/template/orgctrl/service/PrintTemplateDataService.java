/*
 * Reads and writes print template registrations and the per-organization usage rows that go with
 * them on the base-data route. It works both through raw SQL on t_bas_printtplinfo and
 * t_bas_printtplinfousage and through the ORM entities bos_manageprinttpl and bas_manageprinttpl.
 * The allocation methods insert or delete usage rows keyed by template data id and use
 * organization, with a flag that tells assigned rows ("1") from creation rows ("0"). The query
 * methods combine the current user's permitted organizations, those organizations' usage rows and
 * the templates whose control strategy is global, to decide which templates a bill form may list.
 * Every bill form number is first resolved to its entity number, and display names go through a
 * locale fallback chain.
 */
package kd.bos.template.orgctrl.service;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.template.orgctrl.utils.CtrlStrategy;
import kd.bos.template.orgctrl.utils.ParamUtils;

/**
 * 打印模板存取相关的
 */
public class PrintTemplateDataService {

    /**
     * Shared static logger; the batch allocate and unallocate methods write the cause here before
     * rethrowing a generic exception.
     */
    private static Log logger = LogFactory.getLog(PrintTemplateDataService.class);

    /**
     * 根据模板id更新控制策略、创建组织等信息
     *
     * @param formId
     * @param createOrg
     * @param ctrlStrategy
     */
    public static void updateByFormId(String formId, long createOrg, String ctrlStrategy) {
        // Rows are matched by fprinttplid, the template metadata id, not by the registration key
        // fid that the batch update methods use, so every registration of that template gets the
        // same strategy and create org.
        String sql = "update t_bas_printtplinfo set fctrlstrategy=?,fcreateorg =? where  fprinttplid =?";
        List<SqlParameter> params = new ArrayList(10);
        params.add(new SqlParameter("fctrlstrategy", Types.VARCHAR, ctrlStrategy));
        params.add(new SqlParameter("fcreateorg", Types.BIGINT, createOrg));
        // Parameters are added in placeholder order: strategy, create org, then template id.
        params.add(new SqlParameter("fprinttplid", Types.VARCHAR, formId));
        DB.update(DBRoute.basedata, sql, params.toArray(new SqlParameter[]{}));
    }

    /**
     * 插入分配信息
     *
     * @param tplId
     * @param ctrlStrategy
     * @param createOrgId
     */
    public static void addAllocateData(String tplId, String ctrlStrategy, Long createOrgId) {
        // The registration fid is looked up from the template id first, because usage rows point
        // at the registration through fdataid, not at the template.
        String selectSql = "select fid from t_bas_printtplinfo where fprinttplid =?";
        List<SqlParameter> params = new ArrayList(10);
        params.add(new SqlParameter("fprinttplid", Types.VARCHAR, tplId));
        try (DataSet dataSet = DB
                .queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, selectSql,
                        params.toArray(new SqlParameter[]{}))) {
        // When no registration exists for the template, nothing is inserted and no error is
        // raised.
        if (!dataSet.isEmpty()) {
            // Only the first returned row is used; if several registrations share the template id,
            // the others get no usage row here.
            long id = dataSet.next().getLong("fid");
            long pKey = ID.genLongId();
            String insertSql = " insert into t_bas_printtplinfousage " +
                    "(fid,fuseorgid, fdataid, fctrlstrategy,fisassign,fcreateorgid) values(?, ?, ?, ?,?,?) ";
            // The creating organization is written as both use org and create org with fisassign
            // "0", which is exactly the shape getAllocateDataByOrgCreate reads back as an
            // organization's own data.
            Object[] param = {pKey, createOrgId, id, ctrlStrategy, "0", createOrgId};
            DB.execute(DBRoute.basedata, insertSql, param);
        }
        }
    }

    /**
     * 批量获取组织结构信息
     *
     * @param ids
     * @return
     */
    public static List<Map<String, Object>> getOrg(List<Long> ids) {
        // Null or empty input returns an empty list at once, so no query with an empty IN clause
        // is run.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        String fields = "id,org,org.id,parent,parent.id,isleaf,org.number,org.name,longnumber";
        QFilter filter = new QFilter("org.id", "in", ids);
        // Only structure rows of tree type "15" are read, the same type passed to
        // OrgUnitServiceHelper.getAllOrg in the permission methods, so parents come from that one
        // view.
        QFilter filter1 = new QFilter("view.treetype", "=", "15");
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org_structure",
                fields, new QFilter[]{filter, filter1});
        Iterator<DynamicObject> iterator = org.iterator();
        List<Map<String, Object>> orgNodes = new ArrayList<>(10);
        while (iterator.hasNext()) {
            DynamicObject temp = iterator.next();
            Map<String, Object> data = new HashMap<>(16);
            // The org id, not the structure row id, becomes "id", and parent.id becomes
            // "parentid"; tree nodes are later linked by these org ids.
            data.put("id", temp.getLong("org.id"));
            data.put("name", temp.getString("org.name"));
            data.put("number", temp.getString("org.number"));
            data.put("parentid", temp.getLong("parent.id"));
            // The leaf flag is stored as a Character '1' or '0', not a boolean;
            // getAllUserPermOrgTree turns it back with String.valueOf and compares it with "0".
            data.put("isleaf", (temp.getBoolean("isleaf")) ? '1' : '0');
            data.put("longnumber", temp.getString("longnumber"));
            orgNodes.add(data);
        }
        return orgNodes;

    }

    /**
     * 查询当前用户有权限的组织，并展示为树结构
     *
     * @return
     */
    public static Tuple<List<TreeNode>, Map<String, TreeNode>> getAllUserPermOrgTree() {
        // The current user comes from the request context, and the permission service decides
        // which orgs that user may see.
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult result = PermissionServiceHelper
                .getUserHasPermOrgs(userId);
        // A null permission result falls through to the empty tuple at the end, as does a
        // permitted list that yields no structure rows.
        if (result != null) {
            List<Long> orgIds;
            if (result.hasAllOrgPerm()) {
                // With full org permission every org of type "15" is used; otherwise only the
                // granted ones. These ids drive both the root lookup and the node query below.
                orgIds = OrgUnitServiceHelper.getAllOrg("15");
            } else {
                orgIds = result.getHasPermOrgs();
            }
            OrgTreeParam param = new OrgTreeParam();
            param.setOrgRangeList(orgIds);
            // The root node comes from the org service for the permitted range; its parent id is
            // cleared so it always renders as a top node.
            TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(
                    param);
            root.setParentid("");
            String rootId = root.getId();
            boolean isHaveTopOrg = false;
            List<Map<String, Object>> org = getOrg(orgIds);
            if (!org.isEmpty()) {
                List<TreeNode> treeNodes = new ArrayList<>(org.size());
                List<TreeNode> unCheckTreeNodes = new ArrayList<>(10);
                Map<String, TreeNode> treeNodeMap = new HashMap<>(org.size());
                for (Map<String, Object> data : org) {
                    // Ids are turned into strings because TreeNode links parent and child by
                    // string id.
                    String nodeId = String.valueOf(data.get("id"));
                    String parentId = String.valueOf(data.get("parentid"));
                    TreeNode tn = new TreeNode(parentId, nodeId, String.valueOf(data.get("name")),
                            String.valueOf(data.get("number")));
                    tn.setLongNumber(String.valueOf(data.get("longnumber")));
                    tn.setLeaf(!"0".equals(String.valueOf(data.get("isleaf"))));
                    // When the permitted list holds the root org itself, the service-supplied root
                    // object is reused and only its number and long number are filled from the
                    // query, so the map and the list share that one instance.
                    if (rootId.equals(nodeId)) {
                        isHaveTopOrg = true;
                        root.setData(String.valueOf(data.get("number")));
                        root.setLongNumber(String.valueOf(data.get("longnumber")));
                        treeNodeMap.put(nodeId, root);
                    } else {
                        treeNodeMap.put(nodeId, tn);
                        //父结点为根结点的机构先暂存，待确定根结点是否在权限内后再处理
                        if (rootId.equals(parentId)) {
                            // Children of the root are held back, because whether they keep the
                            // root as parent depends on whether the root was found, which is only
                            // known after the loop.
                            unCheckTreeNodes.add(tn);
                        } else {
                            //如果查出来当前机构的父结点机构没有查询权，该机构就是顶级机构
                            if (!orgIds.contains(Long.parseLong(parentId))) {
                                //如果一个机构的父结点id，没有在列表中找到，则父节点id为空
                                tn.setParentid("");
                            }
                            treeNodes.add(tn);
                        }
                    }
                }
                //如果没有根结点，修改相应层级的父节点id为空
                if (!isHaveTopOrg) {
                    // Without the root in the result, the root's direct children would point at a
                    // node that is never shown, so they are turned into top nodes.
                    for (TreeNode temp : unCheckTreeNodes) {
                        temp.setParentid("");
                    }
                }
                // Held-back children are inserted at the front in query order, ahead of all other
                // nodes; deferred [A,B] and others [C] give [A,B,C].
                for (int i = 0; i < unCheckTreeNodes.size(); i++) {
                    treeNodes.add(i, unCheckTreeNodes.get(i));
                }
                if (isHaveTopOrg) {
                    // The root is inserted last at index 0, so the final order is root, root's
                    // children, then everything else.
                    treeNodes.add(0, root);
                }
                // The map holds every queried org by string id, the root included, so callers can
                // find a node without walking the list.
                return new Tuple<>(treeNodes, treeNodeMap);
            }
        }
        return new Tuple<>(Collections.emptyList(), Collections.emptyMap());
    }

    /**
     * 批量取消组织
     * 注 应为这里策略是不能取消创建组织的分配，所以这里不用跟单据主键绑定
     *
     * @param params
     */
    public static void batchUnAllocate(List<Object[]> params) {
        // Each Object[] in params must hold the data id first and the use org id second, matching
        // the two placeholders.
        String deleteSql = "delete from t_bas_printtplinfousage where fdataid= ? and fuseorgid = ?";
        // The whole batch runs in a new transaction apart from the caller's; any failure is logged
        // with its cause and rethrown as a KDException that carries only a fixed message.
        try (TXHandle h = TX.requiresNew()) {
            DB.executeBatch(DBRoute.basedata, deleteSql, params);
        } catch (Exception e) {
            logger.error("批量取消分配数据异常", e);
            throw new KDException("批量取消分配数据异常");
        }
    }

    /**
     * 批量分配
     *
     * @param dataIds
     * @param orgIds
     */
    public static void batchAllocate(List<Long> dataIds, Set<Long> orgIds) {
        // Delegates with flag "1", so rows made this way count as assignments, not as creation
        // rows.
        batchAllocate(dataIds, orgIds, "1");
    }

    /**
     * 批量分配
     *
     * @param dataIds
     * @param orgIds
     * @param isAssign 1分配 0创建
     */
    public static void batchAllocate(List<Long> dataIds, Set<Long> orgIds, String isAssign) {
        String insertSql = " insert into t_bas_printtplinfousage " +
                "(fid,fuseorgid, fdataid, fctrlstrategy,fisassign,fcreateorgid) values(?,?, ?, ?, ?,?) ";
        //拿出登记数据当前的控制策略
        DynamicObjectCollection data = QueryServiceHelper
                .query("bos_manageprinttpl",
                        "id,createorg.id,ctrlstrategy", new QFilter[]{new QFilter("id", "in", dataIds)});
        // Registrations are loaded once and indexed by id, so the inner loop below reads each data
        // id's strategy and create org without further queries.
        Iterator<DynamicObject> iterator = data.iterator();
        Map<Long, DynamicObject> dataMap = new HashMap<>(data.size());
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            dataMap.put(obj.getLong("id"), obj);
        }
        //拿到当前数据已经存在的使用组织，不能重复登记
        SqlBuilder useRegQuery = new SqlBuilder();
        // The existing-usage query covers every pair of the given orgs and data ids. Found pairs
        // are kept as "dataId_orgId" strings so already registered pairs are skipped rather than
        // inserted twice.
        useRegQuery.append(" select fdataid,fuseorgid ", new Object[0]);
        useRegQuery.append(" from ", new Object[0]);
        useRegQuery.append("t_bas_printtplinfousage", new Object[0]);
        useRegQuery.append("  where ", new Object[0]);
        useRegQuery.appendIn("fuseorgid", new ArrayList<>(orgIds));
        useRegQuery.append("  and ", new Object[0]);
        useRegQuery.appendIn("fdataid", new ArrayList<>(dataIds));
        Set<String> currentDataKey = new HashSet<>(10);
        try (DataSet dataSet = DB
                .queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // Example: data 100 already used by org 7 gives the key "100_7", and that pair is left
            // out of the insert.
            currentDataKey.add(row.getLong("fdataid") + "_" + row.getLong("fuseorgid"));
        }
        }
        //批量生成id
        long[] ids = ID.genLongIds(dataIds.size() * orgIds.size());
        // The queue hands ids out in order, one per inserted row, so no id repeats within the
        // batch.
        Queue<Long> idsQueue = new LinkedList(CollectionUtils.arrayToList(ids));
        List<Object[]> paramsList = new ArrayList(10);
        for (Long dataId : dataIds) {
            for (Long orgId : orgIds) {
                String key = dataId + "_" + orgId;
                if (!currentDataKey.contains(key)) {
                    DynamicObject obj = dataMap.get(dataId);
                    // A blank registration strategy is written as the global strategy, matching
                    // how getTemplateDataCtrlStrategyById reads blank strategies.
                    String ctrlStrategy = obj.getString("ctrlstrategy");
                    if (StringUtils.isBlank(ctrlStrategy)) {
                        //默认为全局
                        ctrlStrategy = CtrlStrategy.GLOBAL.getValue();
                    }
                    // The usage row copies the registration's create org, not the use org, so each
                    // row records who owns the template.
                    long createOrgId = obj.getLong("createorg.id");
                    Object[] params = {idsQueue.poll(), orgId, dataId, ctrlStrategy, isAssign, createOrgId};
                    paramsList.add(params);
                }
            }
        }
        try (TXHandle h = TX.requiresNew()) {
            // With nothing new to insert, no statement is executed and the transaction closes
            // without work.
            if (!CollectionUtils.isEmpty(paramsList)) {
                try {
                    DB.executeBatch(DBRoute.basedata, insertSql, paramsList);
                } catch (Exception ex) {
                    // The transaction is marked for rollback before the error propagates, so no
                    // row of the batch is kept; the outer catch then logs it and wraps it in a
                    // KDException.
                    h.markRollback();
                    throw ex;
                }
            }
        } catch (Exception e) {
            logger.error("批量分配数据异常", e);
            throw new KDException("批量分配数据异常");
        }
    }

    /**
     * 根据组织获取所有分配给此组织的模板分配数据
     *
     * @param orgIds
     * @return
     */
    public static List<Map<String, Object>> getAllocateDataByUseOrg(List<Long> orgIds) {
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid ", new Object[0]);
        useRegQuery.append(" from ", new Object[0]);
        useRegQuery.append("t_bas_printtplinfousage", new Object[0]);
        useRegQuery.append("  where ", new Object[0]);
        useRegQuery.appendIn("fuseorgid", new ArrayList<>(orgIds));
        // Rows whose use org equals their create org are left out, so only templates that another
        // org created and assigned to these orgs are returned.
        useRegQuery.append("  and  fuseorgid <> fcreateorgid ", new Object[0]);
        List<Map<String, Object>> result = new ArrayList<>(10);
        try (DataSet dataSet = DB
                .queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> data = new HashMap<>(4);
            data.put("dataId", row.getLong("fdataid"));
            data.put("useOrgId", row.getLong("fuseorgid"));
            data.put("createOrgId", row.getLong("fcreateorgid"));
            result.add(data);
        }
        }
        return result;
    }

    /**
     * 获取数据对应的详细信息
     *
     * @param ids
     * @return
     */
    public static Map<Long, DynamicObject> getPrintTemplateDataById(Set<Long> ids) {
        // Loads from bos_manageprinttpl whatever the type; the map is keyed by registration id and
        // is empty when nothing matches.
        DynamicObject[] data = BusinessDataServiceHelper
                .load("bos_manageprinttpl", "id,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name", new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, DynamicObject> dataMap = new HashMap<>(data.length);
        if (data != null && data.length > 0) {
            for (DynamicObject obj : data) {
                dataMap.put(obj.getLong("id"), obj);
            }
        }
        return dataMap;
    }

    /**
     * 根据模板id获取模板相关信息
     * 这里不要查询范围，外部使用即可
     *
     * @param ids
     * @return
     */
    public static Map<Long, DynamicObject> getPrintTemplateDataById(Set<Long> ids, String entityNumber) {
        // A blank entity number falls back to bas_manageprinttpl.
        if (StringUtils.isBlank(entityNumber)) {
            entityNumber = "bas_manageprinttpl";
        }
        DynamicObject[] data = BusinessDataServiceHelper
                .load(entityNumber, "id,type,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name", new QFilter[]{new QFilter("id", "in", ids)});
        if (data != null && data.length > 0) {
            Map<Long, DynamicObject> dataMap = new HashMap<>(data.length);
            for (DynamicObject obj : data) {
                // Rows are kept by pairing entity and type: bos_manageprinttpl keeps only type
                // "B", bas_manageprinttpl keeps only rows of any other type, and any other entity
                // number keeps nothing even when rows load. Example: bas_manageprinttpl rows of
                // types "A" and "B" keep only the "A" row.
                if ("bos_manageprinttpl".equals(entityNumber) && "B".equals(obj.get("type"))) {
                    dataMap.put(obj.getLong("id"), obj);
                } else if ("bas_manageprinttpl".equals(entityNumber) && !"B".equals(obj.get("type"))) {
                    dataMap.put(obj.getLong("id"), obj);
                }
            }
            return dataMap;
        }
        return Collections.emptyMap();
    }

    /**
     * 根据模板id、单据id获取模板相关信息
     * 这里不要查询范围，外部使用即可
     *
     * @param ids
     * @param billFormId
     * @return
     */
    @Deprecated
    private static List<Map<String, Object>> getPrintTemplateByIdAndBillId(Set<Long> ids, String billFormId, boolean excludeNew) {
        // Only enabled registrations of the resolved bill entity among the given ids are read.
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter billFilter = new QFilter("billformid", "=", getRealBillFormId(billFormId));
        QFilter statusFilter = new QFilter("enable", "=", "1");
        //判断实体是否有新老分离的标识字段，如果没有，查询的逻辑保持与之前一样
        MainEntityType type = EntityMetadataCache.getDataEntityType("bas_manageprinttpl");
        boolean haveNew = false;
        String selectFields = "id,isdefault,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name,printtplid.id";
        // The "type" field is selected only when bas_manageprinttpl declares that property;
        // without it haveNew stays false and every row takes the old path.
        if (type.getProperty("type") != null) {
            haveNew = true;
            selectFields = selectFields + ",type";
        }
        DynamicObject[] data = BusinessDataServiceHelper
                .load("bas_manageprinttpl", selectFields, new QFilter[]{idFilter, billFilter, statusFilter});
        List<Map<String, Object>> result = new ArrayList<>(data.length);
        List<Long> newIds = new ArrayList<>(10);
        for (DynamicObject obj : data) {
            Map<String, Object> temp = new HashMap<>(16);
            //兼容老模板，未打标的模板按之前的逻辑处理
            if (haveNew && "B".equals(obj.getString("type"))) {
                newIds.add(obj.getLong("id"));
            } else {
                temp.put("id", obj.getLong("id"));
                temp.put("number", obj.getString("printtplid.number"));
                temp.put("name", PrintTemplateDataService.getName(obj, "printtplid.name"));
                temp.put("metaId", obj.getString("printtplid.id"));
                temp.put("isDefault", obj.get("isdefault"));
                result.add(temp);
            }
        }
        //如果生成模板列表不为空，再进行查询，可以省一次空查询
        if (!CollectionUtils.isEmpty(newIds) && !excludeNew) {
            //合并新生成模板的查询
            List<Map<String, Object>> newTpl = getNewPrintTemplateByIdAndBillId(newIds, billFormId);
            // The second query runs only when type "B" ids exist and excludeNew is false; with
            // excludeNew set, every "B" row is dropped from the result.
            if (!CollectionUtils.isEmpty(newTpl)) {
                result.addAll(newTpl);
            }
        }
        return result;
    }

    /**
     * 根据模板id、单据id获取模板相关信息
     * 这里不要查询范围，外部使用即可
     *
     * @param ids
     * @param billFormId
     * @return
     */
    private static List<Map<String, Object>> getPrintTemplateByIdAndBillId2(Set<Long> ids, String billFormId, boolean excludeNew) {
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter billFilter = new QFilter("billformid", "=", getRealBillFormId(billFormId));
        QFilter statusFilter = new QFilter("enable", "=", "1");
        String selectFields = "id,isdefault,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name,printtplid.id,type";
        // A single load from bos_manageprinttpl reads both the old and the type "B" rows, and
        // excludeNew only decides whether the "B" rows are kept.
        DynamicObject[] data = BusinessDataServiceHelper
                .load("bos_manageprinttpl", selectFields, new QFilter[]{idFilter, billFilter, statusFilter});
        List<Map<String, Object>> result = new ArrayList<>(data.length);
        for (DynamicObject obj : data) {
            Map<String, Object> temp = new HashMap<>(16);
            //新生成模板（type为B）在排除新模板时不加入结果
            boolean add = false;
            if ("B".equals(obj.getString("type"))) {
                if (!excludeNew) {
                    add = true;
                }
            } else {
                add = true;
            }
            if (add) {
                // Each entry carries the registration id, the template number, the localized name,
                // the template metadata id as metaId and the default flag;
                // getNewPrintTemplateByIdAndBillId builds the same keys.
                temp.put("id", obj.getLong("id"));
                temp.put("number", obj.getString("printtplid.number"));
                temp.put("name", PrintTemplateDataService.getName(obj, "printtplid.name"));
                temp.put("metaId", obj.getString("printtplid.id"));
                temp.put("isDefault", obj.get("isdefault"));
                result.add(temp);
            }
        }
        return result;
    }

    /**
     * 根据模板id、单据id获取新版模板相关信息
     * 这里不要查询范围，外部使用即可
     *
     * @param ids
     * @param billFormId
     * @return
     */
    private static List<Map<String, Object>> getNewPrintTemplateByIdAndBillId(List<Long> ids, String billFormId) {
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter billFilter = new QFilter("billformid", "=", getRealBillFormId(billFormId));
        QFilter statusFilter = new QFilter("enable", "=", "1");
        // Type is selected but not filtered here, so every enabled row of the bill among the ids
        // is returned; the shown callers pass ids already narrowed to type "B".
        String selectFields = "id,isdefault,printtplid.number,printtplid.name,printtplid.id,type";
        DynamicObject[] data = BusinessDataServiceHelper
                .load("bos_manageprinttpl", selectFields, new QFilter[]{idFilter, billFilter, statusFilter});
        List<Map<String, Object>> result = new ArrayList<>(data.length);
        for (DynamicObject obj : data) {
            Map<String, Object> temp = new HashMap<>(16);
            temp.put("id", obj.getLong("id"));
            temp.put("number", obj.getString("printtplid.number"));
            temp.put("name", PrintTemplateDataService.getName(obj, "printtplid.name"));
            temp.put("metaId", obj.getString("printtplid.id"));
            temp.put("isDefault", obj.get("isdefault"));
            result.add(temp);
        }
        return result;
    }

    /**
     * 根据机构id获取机构详细信息
     *
     * @param orgIds
     * @return
     */
    public static Map<Long, DynamicObject> getUsageOrgById(List<Long> orgIds) {
        // No tree-type filter is applied, so an org present in several structure views yields
        // several rows, and the map keeps the last row read for each org id.
        String fields = "org.id,org.number,org.name";
        QFilter filter = new QFilter("org.id", "in", orgIds);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org_structure",
                fields, new QFilter[]{filter});
        Iterator<DynamicObject> iterator = org.iterator();
        Map<Long, DynamicObject> dataMap = new HashMap<>(org.size());
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            dataMap.put(obj.getLong("org.id"), obj);
        }
        return dataMap;
    }

    /**
     * 获取用户有权限的组织
     *
     * @return
     */
    public static DynamicObjectCollection getAllUserPermOrg() {
        // Same permission rule as getAllUserPermOrgTree: all orgs of type "15" for a user with
        // full permission, otherwise only the granted ones.
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult result = PermissionServiceHelper
                .getUserHasPermOrgs(userId);
        if (result != null) {
            List<Long> orgIds;
            if (result.hasAllOrgPerm()) {
                orgIds = OrgUnitServiceHelper.getAllOrg("15");
            } else {
                orgIds = result.getHasPermOrgs();
            }
            OrgTreeParam param = new OrgTreeParam();
            param.setOrgRangeList(orgIds);
            // Returns bos_org id and name sorted by id; a null permission result gives an empty
            // collection instead.
            return QueryServiceHelper
                    .query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgIds)}, "id");
        }
        return new DynamicObjectCollection();
    }

    /**
     * 获取模板数据的策略
     *
     * @param ids
     * @return
     */
    public static Tuple<Set<String>, Map<Long, DynamicObject>> getTemplateDataCtrlStrategyById(List<Long> ids,
                                                                                               String entityNumber) {
        //获取模板详细信息，这里涉及到多模板逻辑，可能出现多个控制策略
        Set<Long> dataIds = new HashSet<>(ids);
        // Loads through the one-argument overload, so registrations come from bos_manageprinttpl.
        Map<Long, DynamicObject> data = PrintTemplateDataService.getPrintTemplateDataById(dataIds);
        if (!data.isEmpty()) {
            // Strategies are gathered in a set, so templates sharing a strategy give one entry and
            // more than one entry means the selection mixes strategies; strategies "X", blank and
            // global yield {X, global}.
            Set<String> ctrlStrategy = new HashSet<>(10);
            for (Map.Entry<Long, DynamicObject> entry : data.entrySet()) {
                DynamicObject obj = entry.getValue();
                String strategy = obj.getString("ctrlstrategy");
                if (StringUtils.isNotBlank(strategy)) {
                    ctrlStrategy.add(strategy);
                } else {
                    //默认为全局策略
                    ctrlStrategy.add(CtrlStrategy.GLOBAL.getValue());
                }
            }
            return new Tuple<>(ctrlStrategy, data);
        }
        // No matching registration gives an empty strategy set and an empty map.
        return new Tuple<>(Collections.emptySet(), Collections.emptyMap());
    }

    /**
     * 模板数据分配的数据
     *
     * @param ids
     * @return isAssign 是否为分配的组织
     */
    public static Map<Long, Map<String, Object>> getAllocateDataByDataId(List<Long> ids) {
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid,fisassign ", new Object[0]);
        useRegQuery.append(" from ", new Object[0]);
        useRegQuery.append("t_bas_printtplinfousage", new Object[0]);
        useRegQuery.append("  where ", new Object[0]);
        useRegQuery.appendIn("fdataid", new ArrayList<>(ids));
        // The result is keyed by data id, so for a template with several usage rows only the last
        // row read is kept; isAssign holds the raw fisassign string.
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        try (DataSet dataSet = DB
                .queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> data = new HashMap<>(4);
            Long dataId = row.getLong("fdataid");
            data.put("dataId", dataId);
            data.put("useOrgId", row.getLong("fuseorgid"));
            data.put("createOrgId", row.getLong("fcreateorgid"));
            data.put("isAssign", row.getString("fisassign"));
            result.put(dataId, data);
        }
        }
        return result;
    }


    /**
     * 获取分配给其他组织的模板id
     *
     * @param ids
     * @return
     */
    public static List<Long> getAllocateDataIdByDataId(List<Long> ids) {
        SqlParameter assignParameter = new SqlParameter("fisassign", Types.VARCHAR, "1");
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid ", new Object[0]);
        useRegQuery.append(" from ", new Object[0]);
        useRegQuery.append("t_bas_printtplinfousage", new Object[0]);
        useRegQuery.append("  where ", new Object[0]);
        useRegQuery.appendIn("fdataid", new ArrayList<>(ids));
        // Only rows flagged "1" count, and grouping by fdataid returns each template id once,
        // however many orgs it was assigned to.
        useRegQuery.append("  and  fisassign=? ", new Object[]{assignParameter});
        useRegQuery.append("group  by fdataid ", new Object[0]);
        List<Long> result = new ArrayList<>(10);
        try (DataSet dataSet = DB
                .queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            result.add(row.getLong("fdataid"));
        }
        }
        return result;
    }

    /**
     * 批量更新控制策略
     *
     * @param dataIds
     * @param newStrategy
     */
    public static void batchUpdateCtrlStrategy(List<Long> dataIds, String newStrategy) {
        SqlParameter parameter = new SqlParameter("fctrlstrategy", Types.VARCHAR, newStrategy);
        SqlBuilder updateSql = new SqlBuilder();
        updateSql.append("update t_bas_printtplinfo set fctrlstrategy =?", new Object[]{parameter});
        updateSql.append(" where ", new Object[0]);
        // Matches registrations by their key fid, unlike updateByFormId, which matches the
        // template id.
        updateSql.appendIn("fid", new ArrayList<>(dataIds));
        DB.update(DBRoute.basedata, updateSql);
    }

    /**
     * 批量更新创建组织
     *
     * @param dataIds
     * @param createOrg
     */
    public static void batchUpdateCreateOrg(List<Long> dataIds, Long createOrg) {
        SqlParameter parameter = new SqlParameter("fcreateorg", Types.BIGINT, createOrg);
        SqlBuilder updateSql = new SqlBuilder();
        updateSql.append("update t_bas_printtplinfo set fcreateorg =?", new Object[]{parameter});
        updateSql.append(" where ", new Object[0]);
        // Matches registrations by their key fid, unlike updateByFormId, which matches the
        // template id.
        updateSql.appendIn("fid", new ArrayList<>(dataIds));
        DB.update(DBRoute.basedata, updateSql);
    }

    /**
     * 根据分配表创建组织找出 组织自己的资料
     *
     * @return
     */
    public static List<Map<String, Object>> getAllocateDataByOrgCreate() {
        // The login org comes from the request context; rows match only where it is both use and
        // create org with flag "0", the shape addAllocateData writes for a template's creator.
        Long loginOrgId = RequestContext.get().getOrgId();
        String selectSql = " select fdataid,fuseorgid,fcreateorgid from t_bas_printtplinfousage where " +
                "fuseorgid= ? and fisassign= ? and  fuseorgid=fcreateorgid";
        List<SqlParameter> params = new ArrayList(10);
        params.add(new SqlParameter("fuseorgid", Types.BIGINT, loginOrgId));
        params.add(new SqlParameter("fisassign", Types.VARCHAR, "0"));
        List<Map<String, Object>> result = new ArrayList<>(10);
        try (DataSet dataSet = DB
                .queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, selectSql,
                        params.toArray(new SqlParameter[]{}))) {
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> data = new HashMap<>(4);
            data.put("dataId", row.getLong("fdataid"));
            data.put("useOrgId", row.getLong("fuseorgid"));
            data.put("createOrgId", row.getLong("fcreateorgid"));
            result.add(data);
        }
        }
        return result;
    }

    /**
     * 查询所有登记的分配给这些组织的模板
     *
     * @param orgIds
     * @return
     */
    public static List<Map<String, Object>> getAllAllocateDataByUseOrg(List<Long> orgIds) {
        // Null or empty input returns an empty list without querying.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyList();
        }
        SqlBuilder useRegQuery = new SqlBuilder();
        useRegQuery.append(" select fdataid,fuseorgid,fcreateorgid ", new Object[0]);
        useRegQuery.append(" from ", new Object[0]);
        useRegQuery.append("t_bas_printtplinfousage", new Object[0]);
        useRegQuery.append("  where ", new Object[0]);
        // Unlike getAllocateDataByUseOrg, rows created by these orgs themselves are included here.
        useRegQuery.appendIn("fuseorgid", new ArrayList<>(orgIds));
        List<Map<String, Object>> result = new ArrayList<>(10);
        try (DataSet dataSet = DB
                .queryDataSet(PrintTemplateDataService.class.getName(), DBRoute.basedata, useRegQuery)) {
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> data = new HashMap<>(4);
            data.put("dataId", row.getLong("fdataid"));
            data.put("useOrgId", row.getLong("fuseorgid"));
            data.put("createOrgId", row.getLong("fcreateorgid"));
            result.add(data);
        }
        }
        return result;
    }

    /**
     * 获取组织有权查看打印模板
     *
     * @param billFormId
     * @return
     */
    private static List<Map<String, Object>> getUserPermPrintTemplate(String billFormId, boolean excludeNew) {
        Set<Long> orgIds = new HashSet<>(10);
        Set<Long> dataIds = new HashSet<>(10);
        //获取账号有权限的组织
        DynamicObjectCollection org = getAllUserPermOrg();
        for (DynamicObject obj : org) {
            orgIds.add(obj.getLong("id"));
        }
        // 查询出有权限组织登记的所有打印模板id
        List<Map<String, Object>> allocateData = getAllAllocateDataByUseOrg(new ArrayList<>(orgIds));
        if (!CollectionUtils.isEmpty(allocateData)) {
            for (Map<String, Object> map : allocateData) {
                dataIds.add(Long.parseLong(map.get("dataId")
                        .toString()));
            }
        }
        QFilter billFilter = new QFilter("billformid", "=", getRealBillFormId(billFormId));
        // Templates with the global strategy are visible to every org, so they are added without
        // checking usage rows.
        QFilter ctrlFilter = new QFilter("ctrlstrategy", "=", CtrlStrategy.GLOBAL.getValue());
        QFilter statusFilter = new QFilter("enable", "=", "1");
        //查询出当前单据登记的控制策略为全局的登记的基础资料
        DynamicObjectCollection data = QueryServiceHelper
                .query("bos_manageprinttpl", "id", new QFilter[]{ctrlFilter, billFilter, statusFilter});
        if (!CollectionUtils.isEmpty(data)) {
            for (DynamicObject obj : data) {
                dataIds.add(obj.getLong("id"));
            }
        }
        // The combined ids are filtered again by bill entity and enabled flag there, since the
        // allocated ids were gathered across all bills.
        return getPrintTemplateByIdAndBillId2(dataIds, billFormId, excludeNew);
    }

    public static List<Map<String, Object>> getUserPermAllPrintTemplate(String billFormId) {
        // Includes type "B" templates in the result.
        return getUserPermPrintTemplate(billFormId, false);
    }

    public static List<Map<String, Object>> getUserPermOldPrintTemplate(String billFormId) {
        // Leaves type "B" templates out, returning only the others.
        return getUserPermPrintTemplate(billFormId, true);
    }

    /**
     * 获取打印模板数据列表
     *
     * @param ids
     * @return
     */
    public static List<Map<String, Object>> getPrintTemplateDataList(List<Long> ids) {
        QFilter tplIdFilter = new QFilter("id", "in", ids);
        String selectFields = "id,isdefault,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name,printtplid.id";
        DynamicObject[] data = BusinessDataServiceHelper
                .load("bas_manageprinttpl", selectFields, new QFilter[]{tplIdFilter});
        List<String> tplIds = new ArrayList<>(10);
        // Rows are indexed by template metadata id; if two registrations share a template, the
        // later one replaces the earlier in the map while the id list holds both.
        Map<String, DynamicObject> rawData = new HashMap<>(16);
        if (data != null && data.length > 0) {
            for (DynamicObject obj : data) {
                String tplId = obj.getString("printtplid.id");
                tplIds.add(tplId);
                rawData.put(tplId, obj);
            }
        }
        if (!CollectionUtils.isEmpty(tplIds)) {
            List<Map<String, Object>> result = new ArrayList<>(10);
            //获取对应的新元数据模板，来区分是ISV的
            QFilter idFilter = new QFilter("id", "in", tplIds);
            DynamicObjectCollection metas = QueryServiceHelper
                    .query("bos_formmeta", "id,isv", new QFilter[]{idFilter});
            if (!CollectionUtils.isEmpty(metas)) {
                for (DynamicObject meta : metas) {
                    Map<String, Object> temp = new HashMap<>(16);
                    temp.put("id", meta.getString("id"));
                    temp.put("isv", meta.get("isv"));
                    DynamicObject obj = rawData.get(meta.getString("id"));
                    temp.put("name", PrintTemplateDataService
                            .getName(obj, "printtplid.name"));
                    temp.put("number", obj.getString("printtplid.number"));
                    result.add(temp);
                }
                return result;
            }
        }
        return Collections.emptyList();
    }

    public static List<Map<String, Object>> getPrintTemplateDataList(List<Long> ids, boolean isNew) {
        // A non-new request goes to the bas_manageprinttpl version above; the rest reads
        // bos_manageprinttpl and bos_print_meta.
        if (!isNew) {
            return getPrintTemplateDataList(ids);
        }
        QFilter tplIdFilter = new QFilter("id", "in", ids);
        String selectFields = "id,isdefault,createorg.name,createorg.id,ctrlstrategy,printtplid.number,printtplid.name,printtplid.id";
        DynamicObject[] data = BusinessDataServiceHelper
                .load("bos_manageprinttpl", selectFields, new QFilter[]{tplIdFilter});
        List<String> tplIds = new ArrayList<>(10);
        Map<String, DynamicObject> rawData = new HashMap<>(16);
        if (data != null && data.length > 0) {
            for (DynamicObject obj : data) {
                String tplId = obj.getString("printtplid.id");
                tplIds.add(tplId);
                rawData.put(tplId, obj);
            }
        }
        if (!CollectionUtils.isEmpty(tplIds)) {
            List<Map<String, Object>> result = new ArrayList<>(10);
            //获取对应的新元数据模板，来区分是ISV的
            //系统模板是1，其它为非
            QFilter idFilter = new QFilter("id", "in", tplIds);
            DynamicObjectCollection metas = QueryServiceHelper
                    .query("bos_print_meta", "id,tpltype", new QFilter[]{idFilter});
            if (!CollectionUtils.isEmpty(metas)) {
                for (DynamicObject meta : metas) {
                    Map<String, Object> temp = new HashMap<>(16);
                    temp.put("id", meta.getString("id"));
                    // A tpltype of "1" marks a system template and gets one fixed vendor string in
                    // isv; any other value gets a second fixed string, so callers can tell system
                    // templates from the rest.
                    if ("1".equals(meta.get("tpltype"))) {
                        temp.put("isv", "kingdee");
                    } else {
                        temp.put("isv", "unkonwn");
                    }
                    DynamicObject obj = rawData.get(meta.getString("id"));
                    temp.put("name", PrintTemplateDataService.getName(obj, "printtplid.name"));
                    temp.put("number", obj.getString("printtplid.number"));
                    result.add(temp);
                }
                return result;
            }
        }
        return Collections.emptyList();
    }

    /**
     * 查询新的生成模板类型
     *
     * @param billFormId
     * @return
     */
    public static List<Map<String, Object>> getNewPrintTemplateByBillId(String billFormId) {
        Set<Long> dataIds = new HashSet<>(10);
        //开启模板隔离时，需要根据权限进行过滤
        if (ParamUtils.isTemplateOrgIsolated()) {
            Set<Long> orgIds = new HashSet<>(10);
            //获取账号有权限的组织
            DynamicObjectCollection org = getAllUserPermOrg();
            for (DynamicObject obj : org) {
                orgIds.add(obj.getLong("id"));
            }
            //获得该组织有的登记模板列表
            List<Map<String, Object>> allocateData = getAllAllocateDataByUseOrg(new ArrayList<>(orgIds));
            if (!CollectionUtils.isEmpty(allocateData)) {
                for (Map<String, Object> map : allocateData) {
                    dataIds.add(Long.parseLong(map.get("dataId")
                            .toString()));
                }
            }
        }
        QFilter billFilter = new QFilter("billformid", "=", getRealBillFormId(billFormId));
        QFilter statusFilter = new QFilter("enable", "=", "1");
        QFilter typeFilter = new QFilter("type", "=", "B");
        DynamicObjectCollection data;
        // With isolation on, only global-strategy type "B" templates are added without a usage
        // check; with it off, every enabled type "B" template of the bill is added.
        if (ParamUtils.isTemplateOrgIsolated()) {
            //开启模板隔离时，需要根据权限进行过滤
            QFilter ctrlFilter = new QFilter("ctrlstrategy", "=", CtrlStrategy.GLOBAL.getValue());
            //查询出当前单据登记的控制策略为全局的登记的基础资料
            data = QueryServiceHelper
                    .query("bas_manageprinttpl", "id", new QFilter[]{ctrlFilter, billFilter, statusFilter, typeFilter});

        } else {
            data = QueryServiceHelper.query("bas_manageprinttpl", "id",
                    new QFilter[]{billFilter, statusFilter, typeFilter});
        }
        if (!CollectionUtils.isEmpty(data)) {
            for (DynamicObject obj : data) {
                dataIds.add(obj.getLong("id"));
            }
        }
        // Requerying by the collected ids with the bill, enabled and type filters drops allocated
        // ids that belong to other bills, are disabled or are not type "B".
        QFilter idFilter = new QFilter("id", "in", dataIds);
        DynamicObjectCollection dataNew = QueryServiceHelper
                .query("bas_manageprinttpl", "id,type", new QFilter[]{idFilter, billFilter, statusFilter, typeFilter});
        List<Map<String, Object>> result = new ArrayList<>(dataNew.size());
        List<Long> newIds = new ArrayList<>(10);
        for (DynamicObject obj : dataNew) {
            if ("B".equals(obj.getString("type"))) {
                newIds.add(obj.getLong("id"));
            }
        }
        //如果生成模板列表不为空，再进行查询，可以省一次空查询
        if (!CollectionUtils.isEmpty(newIds)) {
            //合并新生成模板的查询
            List<Map<String, Object>> newTpl = getNewPrintTemplateByIdAndBillId(newIds, billFormId);
            if (!CollectionUtils.isEmpty(newTpl)) {
                result.addAll(newTpl);
            }
        }
        // The list is empty when no id survives the filters.
        return result;

    }

    /**
     * Deletes usage rows of the given templates for one use org, limited to rows whose fisassign
     * equals assignFlag, so creation rows ("0") and assigned rows ("1") can be removed separately.
     */
    public static void removeUsage(List<Long> ids, Long orgId, String assignFlag) {
        //删除t_bas_printtplinfousage的分配数据
        SqlParameter orgParameter = new SqlParameter("fuseorgid", Types.BIGINT, orgId);
        SqlParameter assignParameter = new SqlParameter("fisassign", Types.VARCHAR, assignFlag);
        SqlBuilder sql = new SqlBuilder();
        sql.append(" delete from ", new Object[0]);
        sql.append("t_bas_printtplinfousage", new Object[0]);
        sql.append("  where ", new Object[0]);
        sql.appendIn("fdataid", new ArrayList<>(ids));
        sql.append(" and  fisassign=?", new Object[]{assignParameter});
        sql.append(" and fuseorgid=?", new Object[]{orgParameter});
        DB.execute(DBRoute.basedata, sql);
    }

    /**
     * 获取单据真实的id，因为存在副本的情况，打印模板不会绑定到副本id
     *
     * @param billFormId
     * @return
     */
    private static String getRealBillFormId(String billFormId) {
        // Resolves the form number to its metadata id, reads the form metadata and returns the
        // number of its entity, so a replica form resolves to the entity number templates are
        // registered under.
        String id = MetadataDao.getIdByNumber(billFormId, MetaCategory.Form);
        FormMetadata fm = MetadataDao.readMeta(id, MetaCategory.Form);
        return MetadataDao.getNumberById(fm.getEntityId());
    }

    /**
     * 获取数据的名称
     *
     * @param obj
     * @param key
     * @return
     */
    public static String getName(DynamicObject obj, String key) {
        // Tries the plain string first; if blank, it falls back to the current locale value, then
        // the "GLang" entry, then the zh_CN value. The result can still be blank, or null when no
        // locale string exists.
        String name = obj.getString(key);
        if (StringUtils.isBlank(name)) {
            ILocaleString localeString = obj.getLocaleString(key);
            if (localeString != null) {
                name = localeString.getLocaleValue();
                if (StringUtils.isBlank(name)) {
                    name = localeString.get("GLang");
                    if (StringUtils.isBlank(name)) {
                        name = localeString.getLocaleValue_zh_CN();
                    }
                }

            }
        }
        return name;
    }

}
