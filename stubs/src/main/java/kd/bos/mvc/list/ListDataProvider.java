package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the provider of a bill list's rows: the bills the filter selects (getQFilters,
 * which a list plug-in's own provider may override), with the list fields, read through the ORM
 * a page at a time.
 */
public class ListDataProvider implements IListDataProvider {

    private MainEntityType entityType;

    private List<ListField> listFields = new ArrayList<>();

    private FilterParameter filterParameter;

    private boolean needKeyFields = true;
    private String entryEntity;

    private ListUserOption listUserOption;

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields == null ? new ArrayList<>() : listFields;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The entry whose rows the list shows with the bills (its key is selected too), or null. */
    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public void setNeedKeyFields(boolean needKeyFields) {
        this.needKeyFields = needKeyFields;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    /** The filters of the rows: the filter parameter's. */
    public List<QFilter> getQFilters() {
        return filterParameter == null || filterParameter.getQFilters() == null ? new ArrayList<>()
                : new ArrayList<>(filterParameter.getQFilters());
    }

    /** The order of the rows: the filter parameter's, else by primary key (and entry row sequence). */
    public String getOrderBy() {
        String orderBy = filterParameter == null ? null : filterParameter.getOrderBy();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            return orderBy;
        }
        boolean entryRows = entryEntity != null && entityType.getAllEntities().get(entryEntity) != null;
        return entryRows ? pkName() + "," + entryEntity + ".seq" : pkName();
    }

    @Override
    public boolean isCustomListDataProvider() {
        return getClass() != ListDataProvider.class;
    }

    /** The number of bills the filters select. */
    @Override
    public int getRealCount() {
        return ORM.create().count("list", entityType.getName(), filters());
    }

    /** The rows from start (0 first), at most limit of them (limit &lt;= 0: all). */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = ORM.create().query(entityType.getName(), getSelectFields(), filters(),
                getOrderBy(), limit <= 0 ? -1 : start + limit);
        if (start > 0) {
            rows.subList(0, Math.min(start, rows.size())).clear();
        }
        return rows;
    }

    /** The fields selected: the primary key (when asked) and the list fields. */
    public String getSelectFields() {
        Set<String> fields = new LinkedHashSet<>();
        if (needKeyFields || listFields.isEmpty()) {
            fields.add(pkName());
            if (entryEntity != null && entityType.getAllEntities().get(entryEntity) != null) {
                fields.add(entryEntity + "." + entityType.getAllEntities().get(entryEntity).getPrimaryKey().getName());
            }
        }
        for (ListField f : listFields) {
            if (f.getKey() != null && !f.getKey().isEmpty()) {
                fields.add(f.getKey());
            }
        }
        return String.join(",", fields);
    }

    @Override
    public List<ListField> getVisibleSelectFieldList() {
        return listFields;
    }

    @Override
    public ListUserOption getListUserOption() {
        return listUserOption != null ? listUserOption : new ListUserOption();
    }

    private QFilter[] filters() {
        return getQFilters().toArray(new QFilter[0]);
    }

    private String pkName() {
        ISimpleProperty pk = entityType.getPrimaryKey();
        return pk == null ? "id" : pk.getName();
    }
}
