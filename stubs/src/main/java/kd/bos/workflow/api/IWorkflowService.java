package kd.bos.workflow.api;

import java.util.Collection;
import java.util.Map;

/**
 * Host stand-in: the workflow service, as the print data providers ask it for approval data.
 */
public interface IWorkflowService {

    /**
     * The approval line of a bill: one map of texts per approval node, in order.
     *
     * @param businessKey      the bill's primary key
     * @param approveLineType  "all" for every node
     * @param printParam       order ("default" or "desc"), includeUserTask, includeSSCImageUpload,
     *                         includeCallActivity, entityNumber
     */
    Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String approveLineType,
            Map<String, Object> printParam);

    /**
     * Approval activities of a bill, each map carrying its "bizIdentifyKey": "lastedConsent" gives
     * the last node of every activity, any other type the nodes of the activity of that key.
     */
    Collection<Map<String, String>> getCommentForPrintByType(String businessKey, String type);
}
