package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the query of a list page: entity, selected fields, filters, order, and which rows.
 */
public class QueryBuilder {

    private String entityType;
    private String selectFields;
    private QFilter[] filters = new QFilter[0];
    private String orderBys;
    private int start;
    private int limit;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters == null ? new QFilter[0] : filters;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
