package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 打印数据源：一个模板数据源名称(如 "bill" 或 "bill.entryentity")、类型及模板用到的字段
 */
public class PrtDataSource {

    /**
     * 数据源名称，主单据为formId，分录为 formId.分录标识
     */
    private String dsName;

    private DsType dsType;

    /**
     * 需要查询的字段
     */
    private List<String> queryField = new ArrayList<>();

    public PrtDataSource(String dsName, DsType dsType) {
        this.dsName = dsName;
        this.dsType = dsType;
    }

    public String getDsName() {
        return dsName;
    }

    public DsType getDsType() {
        return dsType;
    }

    /**
     * The live list: data providers add keys such as "id" to it directly.
     */
    public List<String> getQueryField() {
        return queryField;
    }

    /**
     * Adds a bound field once; blank keys are skipped.
     */
    public void addField(String field) {
        if (StringUtils.isBlank(field) || queryField.contains(field)) {
            return;
        }
        queryField.add(field);
    }

    @Override
    public String toString() {
        return dsName + "(" + dsType + ")" + queryField;
    }
}
