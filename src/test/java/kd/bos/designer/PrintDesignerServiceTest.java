/*
 * Exercises the designer service's afterSave and isCanEditTpl against database rows, fetching the
 * service from Registry by its interface name. Each test starts and ends with restore, which
 * clears the tenant's org-control property, deletes the designed template's meta row and both
 * templates' localized names, then reloads the example input. That way no save or switch carries
 * into another test. The helpers build the afterSave map of id, caption and language, and read
 * names back as "locale|name" strings.
 */
package kd.bos.designer;

import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.Registry;
import kd.bos.context.RequestContext;
import kd.bos.form.plugin.print.PrintSelectExample;
import kd.bos.service.IFormDesignService;

/**
 * The old print designer's hooks, looked up by name as the host designer does, on the example
 * input (see PrintSelectExample), where demo_oldtpl_salebill is managed and registered and the
 * designed template demo_oldtpl_design is neither.
 */
public class PrintDesignerServiceTest {

    /**
     * The lookup uses a name string, as the host designer does, and casts the result to the
     * interface.
     */
    private final IFormDesignService designer = (IFormDesignService) Registry.service("IFormDesignService");

    /**
     * Runs both before and after each test, so even the first test starts from the example input
     * and the last leaves no rows or property behind.
     */
    @Before
    @After
    public void restore() throws Exception {
        // The key includes the tenant id, so it has to be built the same way orgControlSwitch does
        // when set.
        System.clearProperty(orgControlSwitch());
        sql("delete from t_svc_printmeta where fid = 'demo_oldtpl_design'");
        sql("delete from t_svc_printmeta_L where fid in ('demo_oldtpl_design', 'demo_oldtpl_salebill')");
        PrintSelectExample.load();
    }

    @Test
    public void saveRegistersANewTemplateStampsTheManagedOneAndKeepsOneNamePerLanguage() throws Exception {
        save("demo_oldtpl_design", "设计中", "zh_CN");

        // A template with no meta row gets a full one: number, form, type A, creator 1001, org
        // 100000, status B, enabled 1, version 1, its own id as master, and app demo.
        assertEquals(Arrays.asList("demo_salebill_oldtpl_design|demo_salebill|A|1001|100000|B|1|1|demo_oldtpl_design|demo"),
                sql("select fnumber, fformid, ftype, fcreatorid, forgid, fstatus, fenable, fversion, fmasterid, fbizappid"
                        + " from t_svc_printmeta where fid = 'demo_oldtpl_design'"));
        assertEquals(Arrays.asList("zh_CN|设计中"), names("demo_oldtpl_design"));

        // Two zh_CN saves must replace the name rather than add a row. A blank en_US caption must
        // leave the earlier English name as it is.
        save("demo_oldtpl_salebill", "旧模板一", "zh_CN");
        save("demo_oldtpl_salebill", "旧模板二", "zh_CN");
        save("demo_oldtpl_salebill", "Old template", "en_US");
        save("demo_oldtpl_salebill", " ", "en_US");

        assertEquals(Arrays.asList("en_US|Old template", "zh_CN|旧模板二"), names("demo_oldtpl_salebill"));
        // a registered template keeps its row; its managed record gets modifier and time
        assertEquals(Arrays.asList("demo_salebill_oldtpl|null"),
                sql("select fnumber, fcreatorid from t_svc_printmeta where fid = 'demo_oldtpl_salebill'"));
        // In SQL, "fmodifytime is not null" reads as 1, which shows that a modify time was
        // stamped.
        assertEquals(Arrays.asList("1001|1"), sql("select fmodifierid, fmodifytime is not null from t_bas_printtplinfo"
                + " where fprinttplid = 'demo_oldtpl_salebill'"));
    }

    @Test
    public void withOrgControlOnlyTheUsersOrgsMayEditTheTemplatesTheyCreated() throws Exception {
        // The two placeholders are the create org and the control strategy code.
        String update = "update t_bas_printtplinfo set fcreateorg = ?, fctrlstrategy = ? where fprinttplid = 'demo_oldtpl_salebill'";
        sql(update, 100002, "1");
        // With the switch unset, the creating org does not matter.
        assertTrue(designer.isCanEditTpl("demo_oldtpl_salebill"));

        System.setProperty(orgControlSwitch(), "true");
        assertFalse(designer.isCanEditTpl("demo_oldtpl_salebill"));
        sql(update, 100001, "1");
        assertTrue(designer.isCanEditTpl("demo_oldtpl_salebill"));
        // global templates and templates not managed stay open
        sql(update, 100002, "5");
        assertTrue(designer.isCanEditTpl("demo_oldtpl_salebill"));
        assertTrue(designer.isCanEditTpl("demo_oldtpl_design"));
    }

    @Test
    public void saveWithoutACaptionKeepsTheTemplatesName() throws Exception {
        save("demo_oldtpl_salebill", "旧模板", "zh_CN");
        Map<String, Object> content = new HashMap<>();
        content.put("id", "demo_oldtpl_salebill");
        content.put("language", "zh_CN");
        // The content has no caption key, and the name saved just before must survive.
        designer.afterSave(content);

        assertEquals(Arrays.asList("zh_CN|旧模板"), names("demo_oldtpl_salebill"));
    }

    @Test
    public void withOrgControlATemplateWithoutCreateOrgStaysOpen() throws Exception {
        // A null create org with strategy 1 stays editable even with the switch on.
        sql("update t_bas_printtplinfo set fcreateorg = NULL, fctrlstrategy = '1' where fprinttplid = 'demo_oldtpl_salebill'");
        System.setProperty(orgControlSwitch(), "true");
        assertTrue(designer.isCanEditTpl("demo_oldtpl_salebill"));
    }

    private static String orgControlSwitch() {
        // The property name is the tenant id followed by a fixed suffix, so the switch is per
        // tenant.
        return RequestContext.get().getTenantId() + "_printtpl.org.enable";
    }

    private void save(String id, String caption, String language) {
        Map<String, Object> content = new HashMap<>();
        content.put("id", id);
        content.put("caption", caption);
        content.put("language", language);
        designer.afterSave(content);
    }

    private static List<String> names(String tplId) throws Exception {
        // Ordering by locale makes the list stable, with en_US before zh_CN.
        return sql("select flocaleid, fname from t_svc_printmeta_L where fid = ? order by flocaleid", tplId);
    }
}
