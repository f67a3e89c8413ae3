package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * 表单数据源：一张单据(或基础资料)及挂在其下的分录、子分录、附件数据源
 */
public class FormDataSource extends PrtDataSource {

    private String formId;

    /**
     * Loaded from the entity metadata on first use.
     */
    private MainEntityType mainEntityType;

    private List<PrtDataSource> childrenDs = new ArrayList<>();

    /**
     * 查询过滤条件，由数据访问器按批次(主单据)或关联值(引入单据)设置
     */
    private QFilter qFilter;

    /**
     * 模板配置的附加过滤条件
     */
    private FilterCondition filterCondition;

    public FormDataSource(String dsName, DsType dsType, String formId) {
        super(dsName, dsType);
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public MainEntityType getMainEntityType() {
        if (mainEntityType == null) {
            mainEntityType = EntityMetadataCache.getDataEntityType(formId);
        }
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    /**
     * The entity named by the last segment of ds, e.g. "bill.entryentity" gives the entry
     * "entryentity"; null when the form has no such entity.
     */
    public EntityType getEntityType(String ds) {
        Map<String, EntityType> allEntities = getMainEntityType().getAllEntities();
        String key = ds.substring(ds.lastIndexOf('.') + 1);
        return allEntities.get(key);
    }

    /**
     * The live list of entry, subentry and attachment data sources of this form.
     */
    public List<PrtDataSource> getChildrenDs() {
        return childrenDs;
    }

    /**
     * A child with the same name is added only once.
     */
    public void addChildDs(PrtDataSource childDs) {
        for (PrtDataSource ds : childrenDs) {
            if (ds == childDs || ds.getDsName().equals(childDs.getDsName())) {
                return;
            }
        }
        childrenDs.add(childDs);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
