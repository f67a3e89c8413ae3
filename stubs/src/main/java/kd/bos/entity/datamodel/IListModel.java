package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;

/**
 * Host stand-in: the model of a bill list: the bill entity, the list fields selected, the filter
 * and the provider of its rows.
 */
public interface IListModel {

    MainEntityType getDataEntityType();

    IListDataProvider getProvider();

    void setListFields(List<ListField> listFields);

    /** Whether the primary keys are selected along with the list fields. */
    void setNeedKeyFields(boolean needKeyFields);

    void setFilterParameter(FilterParameter filterParameter);

    /** The number of bills the filter selects. */
    int getBillDataCount();

    /** The number of rows the list has (bills, or entry rows when it lists them). */
    int getRealCount();
}
