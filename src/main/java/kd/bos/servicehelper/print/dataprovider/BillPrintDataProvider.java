/*
 * Fetches whole bills by primary key through the business data cache and returns them in the order
 * of the given keys.
 */
package kd.bos.servicehelper.print.dataprovider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据（及列表选中行）数据提供者：按主键取整张单据（表头与分录），按主键的顺序打印。
 */
public class BillPrintDataProvider extends AbstractPrintDataProvider {

    @Override
    protected List<DynamicObject> queryData(List<Object> pkIds) {
        List<DynamicObject> bills = new ArrayList<>();
        // No keys or no main entity gives an empty list without any load.
        if (pkIds == null || pkIds.isEmpty() || getMainEntityType() == null) {
            return bills;
        }
        String entity = getMainEntityType().getName();
        Map<Object, DynamicObject> loaded = BusinessDataServiceHelper.loadFromCache(pkIds.toArray(), entity);
        for (Object pk : pkIds) {
            for (Map.Entry<Object, DynamicObject> e : loaded.entrySet()) {
                // Keys are compared as strings, so a Long 1001 matches a String "1001". Keys that
                // did not load are skipped, and a key listed twice adds its bill twice.
                if (String.valueOf(e.getKey()).equals(String.valueOf(pk))) {
                    bills.add(e.getValue());
                    break;
                }
            }
        }
        return bills;
    }
}
