/*
 * Defines constant string keys that callers share to store and look up values, so every caller
 * uses the same spelling; it holds no state or logic.
 */
package kd.bos.template.orgctrl.utils;

public class CacheKey {

    /**创建业务组织缓存KEY*/
    public final static String CREATE_ORG_KEY ="createOrg";

    /**核验业务组织缓存KEY*/
    public final static String VERIFY_ORG_KEY ="verifyOrg";

    /**所有组织列表*/
    public final static String ALL_ORG_LIST_KEY ="allOrgListKey";

    /**所有组织MAP*/
    public final static String ALL_ORG_MAP_KEY ="allOrgMapKey";

    /**判断是否智能打印*/
    public final static String INTEL_FLAG_KEY ="bos-noteprint";

    /**列表字段*/
    public final static String FILED_LIST_KEY ="filedList";

    /**
     * Key for search fields, kept apart from the list-field key above.
     */
    public final static String SEARCH_FILED_KEY ="searchfiled";

}
