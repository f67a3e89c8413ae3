/*
 * Opens the strategy-change and create-org-change dialogs through FormHost for template record
 * 1000000000000502 of the example input, always ending with a save click. The tests then check the
 * message shown or the rows left in t_bas_printtplinfo and t_bas_printtplinfousage. A refused save
 * must leave both tables unchanged, and an accepted one must store the new value and report
 * success to the parent form.
 */
package kd.bos.template.orgctrl.plugin;

import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import kd.bos.form.plugin.print.PrintSelectExample;

/**
 * The dialogs changing the control strategy and the create org of the managed template record
 * 1000000000000502 of the example input (see PrintSelectExample: create org 100001, strategy "1",
 * used by its create org), opened as the host runner opens them.
 */
public class TemplateOrgChangeTest {

    private static final String ID = "1000000000000502";

    /**
     * Runs both before and after each test, so a change saved by one test never reaches the next.
     */
    @Before
    @After
    public void restore() throws Exception {
        // The record's usage rows are deleted before the example is reloaded, so rows written by a
        // dialog don't survive.
        sql("delete from t_bas_printtplinfousage where fdataid = " + ID);
        PrintSelectExample.load();
    }

    @Test
    public void strategyChangeRefusesNoOrTheSameStrategyAndStoresANewOne() throws Exception {
        // No target strategy is set, so saving is refused with the empty-value message.
        JSONObject none = open("bos_printtpl_strategychange", StrategyChangeFormPlugin.class, "--param", "ctrlStrategy=1");
        assertEquals("“新控制策略”不能为空。", message(none));
        JSONObject same = open("bos_printtpl_strategychange", StrategyChangeFormPlugin.class, "--param", "ctrlStrategy=1",
                "--set", "targetbdctrl=1");
        assertEquals("“新控制策略”不能和“原控制策略”一致。", message(same));
        // The original strategy shown comes from the ctrlStrategy parameter "1".
        assertEquals("1", same.getJSONObject("values").getString("oribdctrl"));
        // Both refused saves leave strategy 1 and create org 100001 in the record.
        assertEquals(Arrays.asList("1|100001"), record());

        JSONObject changed = open("bos_printtpl_strategychange", StrategyChangeFormPlugin.class,
                "--param", "ctrlStrategy=1", "--set", "targetbdctrl=7");
        assertSaved(changed, "变更管控策略成功。");
        // Strategy 7 replaces 1, and the create org stays the same.
        assertEquals(Arrays.asList("7|100001"), record());
    }

    @Test
    public void createOrgChangeRefusesTheSameOrgAndHandsTheCreateOrgsUseToTheNewOne() throws Exception {
        JSONObject same = open("bos_printtpl_orgchange", OrgChangeFormPlugin.class, "--param", "createOrg=100001",
                "--set", "targetorg=100001");
        assertEquals("“目标创建组织”不能和“原创建组织”一致。", message(same));
        // The usage columns are use org, data id, strategy, fisassign and create org, and the
        // refused change leaves the single row on 100001.
        assertEquals(Arrays.asList("100001|" + ID + "|1|0|100001"), usage());

        JSONObject changed = open("bos_printtpl_orgchange", OrgChangeFormPlugin.class, "--param", "createOrg=100001",
                "--set", "targetorg=100002");
        assertSaved(changed, "变更创建组织成功。");
        assertEquals(Arrays.asList("1|100002"), record());
        // The create org's own use moves with it: the row now has 100002 as both use org and
        // create org.
        assertEquals(Arrays.asList("100002|" + ID + "|1|0|100002"), usage());
    }

    /**
     * The args are the form id, the plug-in class, the ids parameter holding the one record, the
     * caller's steps, and then the save click, which always comes last.
     */
    private static JSONObject open(String formId, Class<?> plugin, String... steps) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(formId, plugin.getName(), "--param", "ids=[" + ID + "]"));
        args.addAll(Arrays.asList(steps));
        args.addAll(Arrays.asList("--click", "save"));
        return FormHost.form(args);
    }

    private static String message(JSONObject r) {
        JSONArray actions = r.getJSONArray("actions");
        // The message is read from the last action, the one the save click produced.
        return actions.getJSONObject(actions.size() - 1).getString("message");
    }

    /** The dialog returned TRUE, told its parent and closed. */
    private static void assertSaved(JSONObject r, String message) {
        JSONArray actions = r.getJSONArray("actions");
        // The TRUE return value sits three actions from the end, and the parent's message is read
        // from its own last action.
        assertEquals(Boolean.TRUE, actions.getJSONObject(actions.size() - 3).get("data"));
        assertTrue(r.getBooleanValue("closed"));
        assertEquals(message, message(r.getJSONObject("parent")));
    }

    private static List<String> record() throws Exception {
        // Each row comes back as "strategy|create org".
        return sql("select fctrlstrategy, fcreateorg from t_bas_printtplinfo where fid = " + ID);
    }

    private static List<String> usage() throws Exception {
        return sql("select fuseorgid, fdataid, fctrlstrategy, fisassign, fcreateorgid from t_bas_printtplinfousage"
                + " where fdataid = " + ID + " order by fuseorgid");
    }
}
