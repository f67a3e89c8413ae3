package kd.bos.orm.datamanager;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Host stand-in: the data entity cache of one entity. The host keeps no data entity cache
 * (BusinessDataServiceHelper reads the database on every "FromCache" load), so there is nothing
 * to evict; the eviction is only logged.
 */
public class DataEntityCacheManager {

    private static final Log log = LogFactory.getLog(DataEntityCacheManager.class);

    private final String entityName;

    public DataEntityCacheManager(String entityName) {
        this.entityName = entityName;
    }

    public void removeByPrimaryKey(Object[] pkValues) {
        log.info("cache of " + entityName + ": evict " + java.util.Arrays.toString(pkValues));
    }
}
