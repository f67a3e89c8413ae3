package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the rows of a list are about to be queried for an export; plug-ins may change
 * the fields, the order and the filters.
 */
public class BeforeQueryOfExportEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private String selectFields;

    private String orderBys;

    private transient QFilter[] filters;

    public BeforeQueryOfExportEvent(Object source, String selectFields, String orderBys, QFilter[] filters) {
        super(source);
        this.selectFields = selectFields;
        this.orderBys = orderBys;
        this.filters = filters;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
