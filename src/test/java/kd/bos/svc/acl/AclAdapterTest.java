/*
 * Checks that AclAdapter hands out one CacheServiceV5_0 instance, whose distributed cache is the
 * common factory's "CachePrtRegion" cache whatever region is asked for, and one shared
 * BosPrivacyCenterService.
 */
package kd.bos.svc.acl;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.svc.acl.cache.CacheServiceV5_0;
import kd.bos.svc.acl.cache.ICacheService;
import kd.bos.svc.acl.privacy.BosPrivacyCenterService;

public class AclAdapterTest {

    @Test
    public void cacheServiceFromPropertiesHandsOutThePrintRegion() {
        ICacheService service = AclAdapter.getCacheService();
        assertTrue(service instanceof CacheServiceV5_0);
        assertSame(service, AclAdapter.getCacheService());
        // The region name "any" still yields the print region cache.
        assertSame(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("CachePrtRegion"),
                service.getDistributeSessionlessCache("any"));
    }

    @Test
    public void privacyServiceIsCreatedOnce() {
        assertTrue(AclAdapter.getPrivacyCenterService() instanceof BosPrivacyCenterService);
        assertSame(AclAdapter.getPrivacyCenterService(), AclAdapter.getPrivacyCenterService());
    }
}
