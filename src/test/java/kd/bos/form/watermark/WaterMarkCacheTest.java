/*
 * Checks how the watermark proxy picks each form's watermark from the object, cloud and root
 * levels, and that a cached watermark stays until the cache of its level is deleted. Class setup
 * loads the input once, clears what earlier runs cached, and fetches the proxy that every test
 * shares. The cache tests change t_bos_watermark rows with sql, delete one level's cache at a
 * time, and in finally restore the rows and delete the root cache, so later tests read the input
 * values again.
 */
package kd.bos.form.watermark;

import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import host.HostRunner;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.mservice.svc.watermark.IWaterMarkProxy;
import kd.bos.service.ServiceFactory;

/**
 * The form's watermark on examples/watermark.json: settings for the root, the finance cloud and
 * the forms demo_wm_bill (name + phone) and demo_wm_plugin (plug-in); user 1001 张三, phone
 * 13912345678, number E0017, main post 销售部; user 1002 李四 of 财务部.
 */
public class WaterMarkCacheTest {

    private static IWaterMarkProxy proxy;

    @BeforeClass
    public static void loadExampleInput() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostRunner.loadInput("examples/watermark.json");
        // what earlier runs left in the caches: the user's fields (shared between runs) and the watermarks
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("userservice")
                .remove("watermark_userinfo" + RequestContext.get().getUserId());
        deleteCache("root", "rootNode");
        proxy = ServiceFactory.getService(IWaterMarkProxy.class);
    }

    @Test
    public void eachFormGetsItsMostSpecificWatermarkWithTheUsersText() {
        WaterMark form = proxy.loadFromCache("demo_wm_bill");
        assertEquals("object", form.getLevel());
        // The object-level setting of demo_wm_bill gives the user name followed by the last four
        // digits of the phone: 13912345678 yields 张三5678.
        assertEquals("张三5678", form.getText());
        assertEquals("#c00", form.getColor());
        // A form with no setting of its own falls back to the root text, demo_wm_fin takes the
        // cloud's name-plus-number text, and an empty form id yields null.
        assertEquals("内部资料", proxy.loadFromCache("demo_wm_other").getText());
        assertEquals("张三E0017", proxy.loadFromCache("demo_wm_fin").getText());
        assertEquals("张三_销售部", proxy.loadFromCache("demo_wm_plugin").getText());
        assertNull(proxy.loadFromCache(""));
    }

    @Test
    public void aPluginWatermarkIsRunForEachRequestsUser() {
        assertEquals("张三_销售部", proxy.loadFromCache("demo_wm_plugin").getText());
        RequestContext own = RequestContext.get();
        // Both the user.id property and a context rebuilt from settings are switched, so the
        // plug-in runs for user 1002; finally puts back the property and the original context for
        // the other tests.
        System.setProperty("user.id", "1002");
        RequestContext.set(RequestContext.fromSettings());
        try {
            assertEquals("李四_财务部", proxy.loadFromCache("demo_wm_plugin").getText());
        } finally {
            System.setProperty("user.id", own.getUserId());
            RequestContext.set(own);
        }
    }

    @Test
    public void aChangedSettingIsSeenAfterDeleteCacheOfItsLevel() throws Exception {
        assertEquals("张三5678", proxy.loadFromCache("demo_wm_bill").getText());
        assertEquals("张三E0017", proxy.loadFromCache("demo_wm_fin").getText());
        assertEquals("内部资料", proxy.loadFromCache("demo_wm_other").getText());
        try {
            // The rows with fid 2, 4 and 1 back the object setting of demo_wm_bill, the finance
            // cloud setting and the root setting, as the assertions after deleting each level
            // show.
            sql("update t_bos_watermark set ftexttype = '1', ftext = '机密' where fid = 2");
            sql("update t_bos_watermark set ftexttype = '2' where fid = 4");
            sql("update t_bos_watermark set ftext = '仅限内部' where fid = 1");
            // still cached
            assertEquals("张三5678", proxy.loadFromCache("demo_wm_bill").getText());

            // Deleting the object level refreshes only demo_wm_bill; demo_wm_fin keeps the cloud
            // text it cached before.
            deleteCache("object", "demo_wm_bill");
            assertEquals("机密", proxy.loadFromCache("demo_wm_bill").getText());
            assertEquals("张三E0017", proxy.loadFromCache("demo_wm_fin").getText());

            // Deleting the cloud level picks up the changed text type of fid 4, which now gives
            // the bare name, while demo_wm_other still shows the old root text.
            deleteCache("cloud", "CLOUDFI001");
            assertEquals("张三", proxy.loadFromCache("demo_wm_fin").getText());
            assertEquals("内部资料", proxy.loadFromCache("demo_wm_other").getText());

            deleteCache("root", "rootNode");
            assertEquals("仅限内部", proxy.loadFromCache("demo_wm_other").getText());
        } finally {
            // The rows get back their input values and the root cache is deleted, so the next test
            // reads the input watermarks.
            sql("update t_bos_watermark set ftexttype = '3', ftext = '' where fid = 2");
            sql("update t_bos_watermark set ftexttype = '4' where fid = 4");
            sql("update t_bos_watermark set ftext = '内部资料' where fid = 1");
            deleteCache("root", "rootNode");
        }
    }

    @Test
    public void deleteCacheOfAFormWithoutAnAppDropsItsWatermark() throws Exception {
        assertEquals("内部资料", proxy.loadFromCache("demo_imp_bill").getText());
        try {
            sql("update t_bos_watermark set ftext = '仅限内部' where fid = 1");
            // demo_imp_bill has no setting of its own, yet deleting its object level is enough to
            // drop its cached root watermark and read the new root text.
            deleteCache("object", "demo_imp_bill");
            assertEquals("仅限内部", proxy.loadFromCache("demo_imp_bill").getText());
        } finally {
            sql("update t_bos_watermark set ftext = '内部资料' where fid = 1");
            deleteCache("root", "rootNode");
        }
    }

    private static void deleteCache(String level, String objectId) {
        // Deletes for the tenant and account of the current request context, the same context
        // under which the proxy calls run.
        WaterMarkCache.deleteCache(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), level,
                objectId);
    }
}
