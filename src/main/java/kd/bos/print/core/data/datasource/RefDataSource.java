/*
 * Always typed REF; its RefParam is null until set, and says which field of this form is compared
 * with which field of the main bill.
 */
package kd.bos.print.core.data.datasource;

/**
 * 引入数据源：按主单据的关联字段值过滤的另一张单据(或基础资料)
 */
public class RefDataSource extends FormDataSource {

    private RefParam refParam;

    public RefDataSource(String dsName, String formId) {
        super(dsName, DsType.REF, formId);
    }

    public RefParam getRefParam() {
        return refParam;
    }

    public void setRefParam(RefParam refParam) {
        this.refParam = refParam;
    }
}
