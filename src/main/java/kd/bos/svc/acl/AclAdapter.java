/*
 * Picks the privacy-center and cache service implementations from configuration and hands out one
 * shared instance of each. The config key is the interface's simple name plus a suffix, and its
 * value is a class name that is instantiated reflectively; when the key is absent, a built-in
 * default class is used. Each instance is created on first request and then reused.
 */
package kd.bos.svc.acl;

import kd.bos.dataentity.TypesContainer;
import kd.bos.svc.acl.cache.CacheServiceV5_0;
import kd.bos.svc.acl.cache.ICacheService;
import kd.bos.svc.acl.privacy.BosPrivacyCenterService;
import kd.bos.svc.acl.privacy.IPrivacyCenterService;
import kd.bos.svc.acl.utils.ConfigPropUtil;

public class AclAdapter {

    static private IPrivacyCenterService privacyCenterService;

    static private ICacheService cacheService;

    /**
     * Appended to the interface name to form the config key, e.g. "ICacheService_IMPL".
     */
    private static  String SERVICE_SUFFIX = "_IMPL" ;

    public static IPrivacyCenterService getPrivacyCenterService() {   
        // Created on first call only; later calls return the stored instance.
        if (privacyCenterService == null) {
            String className = ConfigPropUtil.getProperty(IPrivacyCenterService.class.getSimpleName() + SERVICE_SUFFIX
                    , BosPrivacyCenterService.class.getName());
            privacyCenterService = createInstance(className);
        }
        return privacyCenterService;
    }

    public static ICacheService getCacheService() {
        if (cacheService == null) {
            String className = ConfigPropUtil.getProperty(ICacheService.class.getSimpleName() + SERVICE_SUFFIX
                    , CacheServiceV5_0.class.getName());
            cacheService = createInstance(className);
        }
        return cacheService;
    }

    private static<T> T createInstance(String className){
        return TypesContainer.createInstance(className);
    }
    
}
