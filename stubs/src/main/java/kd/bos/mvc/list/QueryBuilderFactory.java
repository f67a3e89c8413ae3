package kd.bos.mvc.list;

import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;

/**
 * Host stand-in: builds the query of a list page from the list's row provider.
 */
public final class QueryBuilderFactory {

    private QueryBuilderFactory() {
    }

    /** The query of rows start .. start + limit of the provider's list (its entity, fields, filters, order). */
    public static QueryBuilder createQueryBuilder(IListDataProvider provider, int start, int limit,
            boolean isCustomListDataProvider) {
        QueryBuilder qb = new QueryBuilder();
        if (provider instanceof ListDataProvider) {
            ListDataProvider p = (ListDataProvider) provider;
            qb.setEntityType(p.getEntityType().getName());
            qb.setSelectFields(p.getSelectFields());
            qb.setFilters(p.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
            qb.setOrderBys(p.getOrderBy());
        }
        qb.setStart(start);
        qb.setLimit(limit);
        return qb;
    }
}
