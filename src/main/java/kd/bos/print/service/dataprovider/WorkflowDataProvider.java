/*
 * Fetches workflow approval data for a printed business record from the workflow service and turns
 * it into DataRowSet rows of TextFields for print templates. Each of the two package-level entry
 * points reads the business key and optional parameters from the WorkflowDataSource, calls the
 * service, and passes the returned maps to a private converter. Approval lines become one row per
 * returned map, while approval activities are merged into a single row whose keys are prefixed by
 * business identifier. A blank business key returns an empty list without calling the service, and
 * any exception is logged and also yields an empty list.
 */
package kd.bos.print.service.dataprovider;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.WorkflowDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;

public class WorkflowDataProvider {
    private static final Log log = LogFactory.getLog(WorkflowDataProvider.class);

    /**
     * Builds approval-line rows. The defaults are type "all", order "default", user tasks
     * excluded, images included and call activities excluded; each default can be replaced by an
     * entry in the workflow params.
     */
    static List<DataRowSet> getWorkflowApproveLine(WorkflowDataSource dataSource) {
        String businessKey = dataSource.getBusinessKey();
        if (StringUtils.isBlank(businessKey)) {
            return Collections.EMPTY_LIST;
        }

        List<DataRowSet> dataRowSets = new ArrayList<>();
        String approveLineType = "all";
        String approveLineSort = "default";
        boolean includeUserNode = false;
        boolean includeImage = true;
        boolean includeCall = false;

        Map<String, Object> wfParams = dataSource.getWorkFlowParams();
        if (wfParams != null && !wfParams.isEmpty()) {
            Object approveLineTypeObj = wfParams.get("approveLineType");
            Object approveLineSortObj = wfParams.get("approveLineSort");
            Object includeUserNodeObj = wfParams.get("includeUserNode");
            Object includeImgObj = wfParams.get("includeImg");
            Object includeCallObj = wfParams.get("includeCall");
            // isNotBlank on the raw object means a missing or blank-text entry keeps the default.
            if (StringUtils.isNotBlank(approveLineTypeObj)) {
                approveLineType = approveLineTypeObj.toString();
            }

            if (StringUtils.isNotBlank(approveLineSortObj)) {
                approveLineSort = approveLineSortObj.toString();
            }

            // Going through String.valueOf lets both a Boolean and the text "true" work;
            // Boolean.parseBoolean turns any other text, such as "1" or "yes", into false.
            if (includeUserNodeObj != null) {
                includeUserNode = Boolean.parseBoolean(String.valueOf(includeUserNodeObj));
            }

            if (includeImgObj != null) {
                includeImage = Boolean.parseBoolean(String.valueOf(includeImgObj));
            }

            if (includeCallObj != null) {
                includeCall = Boolean.parseBoolean(String.valueOf(includeCallObj));
            }
        }

        try {
            // The service keys differ from the param names: includeUserNode becomes
            // includeUserTask, includeImg becomes includeSSCImageUpload and includeCall becomes
            // includeCallActivity. The line type is passed as its own argument, not in this map.
            Map<String, Object> printParam = new HashMap(3);
            printParam.put("order", approveLineSort);
            printParam.put("includeUserTask", includeUserNode);
            printParam.put("includeSSCImageUpload", includeImage);
            printParam.put("includeCallActivity", includeCall);
            printParam.put("entityNumber", dataSource.getFormId());
            // The request text is built only for the log lines below.
            StringBuilder requestParams = new StringBuilder();
            requestParams.append(ResManager.loadKDString("请求参数：【businessKey:",
                    "WorkflowDataProvider_0", "bos-print-service", new Object[0])).append(businessKey)
                    .append(",approveLineType:").append(approveLineType)
                    .append(",printParam:").append(JSON.toJSONString(printParam)).append('】');

            // A null result leaves the list empty and is only logged; a non-null result replaces
            // the empty list.
            Collection<Map<String, String>> wfDatas = getWFService().getPrintCommentWithParam(businessKey, approveLineType, printParam);
            if (wfDatas != null) {
                log.info(new StringBuilder("新打印获取审批路线数据：").append(requestParams.toString())
                        .append("---返回结果:").append(JSON.toJSONString(wfDatas)).toString());
                dataRowSets = lineNodesToDataRowSets(wfDatas);
            } else {
                log.info(new StringBuilder("新打印获取审批路线数据：").append(requestParams.toString())
                        .append("---返回结果为空").toString());
            }
        } catch (Exception e) {
            log.error("新打印：获取审批线路出错, businessKey:" + businessKey, e);
        }

        return dataRowSets;
    }

    /**
     * Builds approval-activity data as a list of zero or one row set. The query type defaults to
     * "lastedConsent" and is replaced by a non-blank "singleactivity" param.
     */
    static List<DataRowSet> getWorkflowApproveActivity(WorkflowDataSource dataSource) {
        String businessKey = dataSource.getBusinessKey();
        if (StringUtils.isBlank(businessKey)) {
            return Collections.EMPTY_LIST;
        }

        List<DataRowSet> dataRowSets = new ArrayList();

        try {
            String type = "lastedConsent";
            Map<String, Object> wfParams = dataSource.getWorkFlowParams();
            if (wfParams != null && !wfParams.isEmpty()
                    && StringUtils.isNotBlank(wfParams.get("singleactivity"))) {
                type = wfParams.get("singleactivity").toString();
            }

            Collection<Map<String, String>> wfDatas = getWFService().getCommentForPrintByType(businessKey, type);
            // Only a non-empty result adds a row, so an empty collection gives an empty list just
            // like null does.
            if (wfDatas != null && wfDatas.size() > 0) {
                log.info("新打印：获取审批节点结果为：" + wfDatas);
                dataRowSets.add(activeNodesToRowSet(wfDatas));
            } else {
                log.info("新打印：获取审批节点结果为：空");
            }
        } catch (Exception e) {
            log.error("新打印：获取审批线路出错, businessKey:" + businessKey, e);
        }

        return dataRowSets;
    }

    /**
     * Merges every activity map into one row set, prefixing each key with that activity's
     * bizIdentifyKey. For example, bizKey "mgr" and entry "assignee" give "mgr.assignee"; a
     * missing bizIdentifyKey gives the prefix "null". Any key containing "resultname" is always
     * set to the localized agree text, whatever its value.
     */
    private static DataRowSet activeNodesToRowSet(Collection<Map<String, String>> wfDatas) {
        DataRowSet rowSet = new DataRowSet();
        Iterator<Map<String, String>> activityIter = wfDatas.iterator();

        while (activityIter.hasNext()) {
            Map<String, String> activity = activityIter.next();
            String bizKey = activity.get("bizIdentifyKey");
            Iterator<Map.Entry<String, String>> entryIter = activity.entrySet().iterator();

            while (entryIter.hasNext()) {
                Map.Entry<String, String> entry = entryIter.next();
                String fieldKey = bizKey + "." + entry.getKey();
                if (fieldKey.contains("resultname")) {
                    rowSet.put(fieldKey, new TextField(ResManager.loadKDString("同意",
                            "WorkflowDataProvider_1", "bos-print-service", new Object[0])));
                } else {
                    // An existing NullField or blank TextField is overwritten, so the first
                    // non-blank value for a key wins. For example, two "mgr" activities with
                    // assignee "A" then "B" give "A,B", while a repeated key of another kind is
                    // only logged and dropped.
                    Field oldField = rowSet.getField(fieldKey);
                    if (oldField instanceof NullField || oldField instanceof TextField
                            && StringUtils.isBlank(oldField.getValue())) {
                        rowSet.put(fieldKey, new TextField(entry.getValue()));
                    } else if (fieldKey.contains("assignee") || fieldKey.contains("message")
                            || fieldKey.contains("usernameformatter")) {
                        // multi-valued fields are concatenated across activities
                        String newValue = oldField.getValue() + "," + entry.getValue();
                        rowSet.put(fieldKey, new TextField(newValue));
                    } else {
                        log.info("activeNodesToRowSet:" + fieldKey + "=" + entry.getValue());
                    }
                }
            }
        }

        return rowSet;
    }

    /**
     * Produces one row set per returned map, adding its entries in the map's iteration order; an
     * empty collection gives an empty list.
     */
    private static List<DataRowSet> lineNodesToDataRowSets(Collection<Map<String, String>> wfDatas) {
        List<DataRowSet> dataRowSets = new ArrayList(10);
        Iterator<Map<String, String>> wfDataIter = wfDatas.iterator();

        while (wfDataIter.hasNext()) {
            Map<String, String> wfData = wfDataIter.next();
            DataRowSet rowSet = new DataRowSet();
            Iterator<Map.Entry<String, String>> entryIter = wfData.entrySet().iterator();

            while (entryIter.hasNext()) {
                Map.Entry<String, String> entry = entryIter.next();
                rowSet.add(entry.getKey(), new TextField(entry.getValue()));
            }

            dataRowSets.add(rowSet);
        }

        return dataRowSets;
    }

    /**
     * The service is looked up again on each call rather than cached.
     */
    private static IWorkflowService getWFService() {
        return ServiceFactory.getService(IWorkflowService.class);
    }
}
