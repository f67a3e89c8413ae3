package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: a field permission rule and the organisation it holds in (with or without its
 * sub-organisations).
 */
public class FieldControlRuleDto {

    private Long mainOrgId;
    private boolean includeSubOrg;
    private List<Long> subOrgId = new ArrayList<>();
    private FieldControlRule fieldControlRule;

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    public List<Long> getSubOrgId() {
        return subOrgId;
    }

    public void setSubOrgId(List<Long> subOrgId) {
        this.subOrgId = subOrgId;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }

    public void setFieldControlRule(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }
}
