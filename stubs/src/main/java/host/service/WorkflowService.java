package host.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.api.IWorkflowService;

/**
 * Host stand-in: the workflow service of this host. The approval history of bills is kept in the
 * host table t_host_wfcomment (see /host-schema.sql): one row per approval node with the bill's
 * business key, its order (fseq), the activity key (fbizidentifykey), whether it is a user task
 * node ('1'/'0') and the node's texts as a JSON object (fdata), e.g. {"activityname": "部门审批",
 * "assignee": "张三", "message": "同意", "resultname": "同意", "time": "2024-01-02 10:00:00"}.
 */
public class WorkflowService implements IWorkflowService {

    @Override
    public Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String approveLineType,
            Map<String, Object> printParam) {
        boolean desc = printParam != null && "desc".equalsIgnoreCase(String.valueOf(printParam.get("order")));
        boolean userTasks = printParam != null && Boolean.parseBoolean(String.valueOf(printParam.get("includeUserTask")));
        List<Map<String, String>> nodes = new ArrayList<>();
        for (Node node : nodes(businessKey, desc)) {
            if (node.userTask && !userTasks) {
                continue;
            }
            nodes.add(node.texts);
        }
        return nodes;
    }

    @Override
    public Collection<Map<String, String>> getCommentForPrintByType(String businessKey, String type) {
        Map<String, Map<String, String>> byActivity = new LinkedHashMap<>();
        List<Map<String, String>> ofActivity = new ArrayList<>();
        for (Node node : nodes(businessKey, false)) {
            if ("lastedConsent".equals(type)) {
                // later nodes of the same activity replace the earlier ones
                byActivity.remove(node.activity);
                byActivity.put(node.activity, node.texts);
            } else if (node.activity != null && node.activity.equals(type)) {
                ofActivity.add(node.texts);
            }
        }
        return "lastedConsent".equals(type) ? new ArrayList<>(byActivity.values()) : ofActivity;
    }

    private static List<Node> nodes(String businessKey, boolean desc) {
        String sql = "SELECT fbizidentifykey, fusertask, fdata FROM t_host_wfcomment WHERE fbusinesskey = ? ORDER BY fseq"
                + (desc ? " DESC" : "");
        return DB.query(DBRoute.of("workflow"), sql, new Object[] {businessKey}, rs -> {
            List<Node> list = new ArrayList<>();
            while (rs.next()) {
                Node node = new Node();
                node.activity = rs.getString("fbizidentifykey");
                node.userTask = "1".equals(rs.getString("fusertask"));
                node.texts = new LinkedHashMap<>();
                node.texts.put("bizIdentifyKey", node.activity);
                String data = rs.getString("fdata");
                if (data != null && !data.trim().isEmpty()) {
                    for (Map.Entry<String, Object> e : JSON.parseObject(data).entrySet()) {
                        node.texts.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
                    }
                }
                list.add(node);
            }
            return list;
        });
    }

    private static final class Node {
        private String activity;
        private boolean userTask;
        private Map<String, String> texts;
    }
}
