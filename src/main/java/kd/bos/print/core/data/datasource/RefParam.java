/*
 * An immutable triple naming the two linked fields and the comparison between them, stored as
 * given without checks, e.g. mainKey "customer.id", unionCp "=" and refKey "id".
 */
package kd.bos.print.core.data.datasource;

/**
 * 引入单据的关联条件：引入单据的 refKey 与主单据的 mainKey 按 unionCp 比较
 */
public class RefParam {

    /**
     * 主单据关联字段，基础资料字段为 "字段.id"
     */
    private String mainKey;

    /**
     * 比较符，如 "="
     */
    private String unionCp;

    /**
     * 引入单据关联字段，基础资料字段为 "字段.id"
     */
    private String refKey;

    public RefParam(String mainKey, String unionCp, String refKey) {
        this.mainKey = mainKey;
        this.unionCp = unionCp;
        this.refKey = refKey;
    }

    public String getMainKey() {
        return mainKey;
    }

    public String getUnionCp() {
        return unionCp;
    }

    public String getRefKey() {
        return refKey;
    }
}
