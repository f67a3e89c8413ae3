package kd.bos.mvc.list;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;

/**
 * Host stand-in: the model of a bill list over the bill entity; its rows come from the list's
 * provider (the plug-ins may have put their own).
 */
public class ListModel implements IListModel {

    private final MainEntityType entityType;

    private ListDataProvider provider;

    public ListModel(String billFormId) {
        this.entityType = EntityMetadataCache.getDataEntityType(billFormId);
        setProvider(new ListDataProvider());
    }

    /** Host: the provider of the rows (the list's own, or a plug-in's). */
    public void setProvider(ListDataProvider provider) {
        provider.setEntityType(entityType);
        this.provider = provider;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public IListDataProvider getProvider() {
        return provider;
    }

    public ListDataProvider getListDataProvider() {
        return provider;
    }

    @Override
    public void setListFields(List<ListField> listFields) {
        provider.setListFields(listFields);
    }

    @Override
    public void setNeedKeyFields(boolean needKeyFields) {
        provider.setNeedKeyFields(needKeyFields);
    }

    @Override
    public void setFilterParameter(FilterParameter filterParameter) {
        provider.setFilterParameter(filterParameter);
    }

    @Override
    public int getBillDataCount() {
        return provider.getRealCount();
    }

    @Override
    public int getRealCount() {
        return provider.getRealCount();
    }
}
