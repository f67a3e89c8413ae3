/*
 * Adds to a form data source the ordered primary keys of the current batch, a page id, and the
 * referenced data sources that filter on this one's values.
 */
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 主数据源：打印的单据本身，按批次主键查询
 */
public class MainDataSource extends FormDataSource {

    /**
     * 本批次主键顺序，查询结果按此排序
     */
    private List<Object> sortPKIds = Collections.emptyList();

    private String pageId;

    /**
     * 依赖本主数据源关联值的引入数据源
     */
    private List<RefDataSource> refDs = new ArrayList<>();

    public MainDataSource(String dsName, DsType dsType, String formId) {
        super(dsName, dsType, formId);
    }

    public List<Object> getSortPKIds() {
        return sortPKIds;
    }

    /**
     * Null is kept as an empty list.
     */
    public void setSortPKIds(List<Object> sortPKIds) {
        // getSortPKIds therefore never returns null; the default empty list cannot be added to, so
        // callers replace it through this setter.
        this.sortPKIds = sortPKIds == null ? Collections.emptyList() : sortPKIds;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public List<RefDataSource> getRefDs() {
        return refDs;
    }

    public void addRefDs(RefDataSource refDataSource) {
        // contains compares with equals, so the same referenced source is listed only once.
        if (!refDs.contains(refDataSource)) {
            refDs.add(refDataSource);
        }
    }
}
