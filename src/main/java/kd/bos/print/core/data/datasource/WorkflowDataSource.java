package kd.bos.print.core.data.datasource;

import java.util.Map;

/**
 * 工作流数据源(审批记录、审批活动)，按单据的业务主键向工作流服务查询
 */
public class WorkflowDataSource extends PrtDataSource {

    private String formId;

    /**
     * 业务主键，即单据主键
     */
    private String businessKey;

    private Map<String, Object> workFlowParams;

    /**
     * formId may also be given as the data source name, e.g. "bill.workflow.approveline"; the
     * form id is then its first segment, "bill".
     */
    public WorkflowDataSource(String dsName, DsType dsType, String formId) {
        super(dsName, dsType);
        this.formId = formId == null || formId.indexOf('.') < 0 ? formId : formId.substring(0, formId.indexOf('.'));
    }

    public String getFormId() {
        return formId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public Map<String, Object> getWorkFlowParams() {
        return workFlowParams;
    }

    public void setWorkFlowParams(Map<String, Object> workFlowParams) {
        this.workFlowParams = workFlowParams;
    }
}
