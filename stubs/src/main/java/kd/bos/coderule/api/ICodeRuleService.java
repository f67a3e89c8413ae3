package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: the code rule service, which gives new bills their numbers.
 */
public interface ICodeRuleService {

    /** A new number for the object of form formId (org: the organisation id, or null). */
    String getNumber(String formId, DynamicObject obj, String orgId);
}
