/*
 * A data source typed CUSTOM whose form id, primary key and page id are filled in by setters after
 * construction and stay null until then. The key is held as an Object, so any key type passes
 * through unchanged.
 */
package kd.bos.print.core.data.datasource;

/**
 * 自定义数据源：数据由打印插件提供，携带当前打印的单据信息
 */
public class CustomDataSource extends PrtDataSource {

    private String formId;

    private Object pkId;

    private String pageId;

    public CustomDataSource(String dsName) {
        super(dsName, DsType.CUSTOM);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
