/*
 * Base for controls filled from a data source: it records the data source and its type, the bound
 * field, how the field is bound, formula items and a per-language bind text. Barcode, Image,
 * RichText and LayoutGridRow extend it.
 */
package kd.bos.print.api.metedata.control;

import java.util.List;

import kd.bos.print.api.metedata.LocaleValue;

// 绑定数据源的控件
public class BaseDsControl extends Control {

    private String dataSource;// 数据源
    private String dsType;// 数据源类型
    private String bindField;// 绑定字段
    /**
     * Barcode and RichText print this text when no field is bound; LocaleValue picks the current
     * language's entry.
     */
    private LocaleValue<String> bindText;// 绑定显示文本
    private String bindType;// 绑定方式
    /**
     * Each item holds a data source, a bound field and a type.
     */
    private List<Object> formulaData;// 公式项(数据源、绑定字段、类型)

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDsType() {
        return dsType;
    }

    public void setDsType(String dsType) {
        this.dsType = dsType;
    }

    public String getBindField() {
        return bindField;
    }

    public void setBindField(String bindField) {
        this.bindField = bindField;
    }

    public LocaleValue<String> getBindText() {
        return bindText;
    }

    public void setBindText(LocaleValue<String> bindText) {
        this.bindText = bindText;
    }

    public String getBindType() {
        return bindType;
    }

    public void setBindType(String bindType) {
        this.bindType = bindType;
    }

    public List<Object> getFormulaData() {
        return formulaData;
    }

    public void setFormulaData(List<Object> formulaData) {
        this.formulaData = formulaData;
    }
}
