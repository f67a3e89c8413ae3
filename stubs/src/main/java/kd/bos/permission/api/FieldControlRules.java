package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the field permission rules of a user on a form, one per organisation.
 */
public class FieldControlRules {

    private List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }

    public void setFieldControlRuleDtos(List<FieldControlRuleDto> fieldControlRuleDtos) {
        this.fieldControlRuleDtos = fieldControlRuleDtos;
    }
}
