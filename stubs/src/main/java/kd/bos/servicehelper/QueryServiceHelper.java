package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: flat queries over a form's fields (entries and references joined) through the
 * ORM stand-in.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0);
    }
}
