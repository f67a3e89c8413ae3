/*
 * Drives the print template picker through FormHost and checks what it lists, which engine prints
 * for the chosen template, what the parent is told to show, and how the bills' print counts
 * change. open supplies the picker's fixed opening parameters and appends each test's steps;
 * comboItems, files, text and printCounts read the returned JSON, the stored print files and the
 * bill table. The example input is reloaded before every test, so each one starts with both print
 * counts at 0.
 */
package kd.bos.form.plugin.print;

import static kd.bos.form.plugin.print.PrintSelectExample.pageTexts;
import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * The template picker bos_selecttemplate on the example input (see PrintSelectExample), opened as
 * the host runner opens it for bills 1001 and 1002.
 */
public class PrintSelectTemplatePluginTest {

    @Before
    public void loadExample() throws Exception {
        // Runs before every test, so each test sees print counts of 0 for bills 1001 and 1002.
        PrintSelectExample.load();
    }

    @Test
    public void confirmPrintsTheDefaultNewTemplateShowsItAndCountsThePrint() throws Exception {
        JSONObject r = open("printpreview", "--click", "btnconfilm");

        // The new template is listed before the old one, each item given as key:name.
        assertEquals(Arrays.asList("demo_tpl_salebill:销售单", "demo_oldtpl_salebill:销售单旧模板"), comboItems(r));
        assertEquals("demo_tpl_salebill", r.getJSONObject("values").getString("selecttemplate"));
        assertEquals(9001L, r.getJSONObject("values").getLongValue("selectprinter_id"));
        assertTrue(r.getBooleanValue("closed"));
        JSONArray parent = r.getJSONObject("parent").getJSONArray("actions");
        assertEquals(1, parent.size());
        assertEquals("bos_printpreview", parent.getJSONObject(0).getString("formId"));
        // One file holds both bills, one page per bill in pkids order; source B marks the new
        // engine's output, as against A from the old template in the next test.
        List<PrtTaskResult.Attach> files = files(r);
        assertEquals(1, files.size());
        assertEquals("B", files.get(0).getSource());
        List<String> pages = pageTexts(files.get(0).getFilePath());
        assertEquals(2, pages.size());
        assertTrue(pages.get(0), pages.get(0).contains("SO-2026-001"));
        assertTrue(pages.get(1), pages.get(1).contains("SO-2026-002"));
        // Confirming counts one print for each of the two bills.
        assertEquals(Arrays.asList("1", "1"), printCounts());
    }

    @Test
    public void oldTemplateChosenPrintsThroughTheOldEngine() throws Exception {
        List<PrtTaskResult.Attach> files = files(open("printpreview", "--set", "selecttemplate=demo_oldtpl_salebill",
                "--click", "btnconfilm"));

        assertEquals(1, files.size());
        assertEquals("A", files.get(0).getSource());
        String text = text(files.get(0));
        assertTrue(text, text.contains("销售单（旧模板）") && text.contains("SO-2026-002"));
        assertEquals(Arrays.asList("1", "1"), printCounts());
    }

    @Test
    public void emptySelectionAsksForATemplateAndPrintsNothing() throws Exception {
        JSONObject r = open("printpreview", "--set", "selecttemplate=", "--click", "btnconfilm");

        JSONArray actions = r.getJSONArray("actions");
        // With no template chosen the picker shows a message as its last action and stays open;
        // the parent receives nothing and neither bill is counted.
        assertEquals("请选择模板。", actions.getJSONObject(actions.size() - 1).getString("message"));
        assertFalse(r.getBooleanValue("closed"));
        assertTrue(r.getJSONObject("parent").getJSONArray("actions").isEmpty());
        assertEquals(Arrays.asList("0", "0"), printCounts());
    }

    @Test
    public void hiddenTemplatesAndNewTemplatesForExcelAreLeftOutOfTheList() throws Exception {
        List<String> oldOnly = Arrays.asList("demo_oldtpl_salebill:销售单旧模板");
        // invisibleFilterTemplateId is passed as JSON-encoded text of an array, so the picker
        // receives a string holding ["demo_tpl_salebill"].
        assertEquals(oldOnly, comboItems(open("printpreview",
                "--param", "invisibleFilterTemplateId=" + JSON.toJSONString("[\"demo_tpl_salebill\"]"))));
        // Type printexportexcel alone also leaves only the old template.
        assertEquals(oldOnly, comboItems(open("printexportexcel")));
    }

    @Test
    public void cancelPrintsOnlyTheJobsPassedIn() throws Exception {
        // JSON text, as PrintConditionUtils passes the jobs of the bills its conditions matched
        String job = "[{\"pageId\": \"bill\", \"formId\": \"demo_salebill\", \"billIds\": [1001], \"templateId\": \"%s\"}]";
        // Each job list names bill 1001 only, for one template, and cancel prints these jobs
        // rather than the pkids 1001 and 1002 the picker was opened with.
        JSONObject r = open("printpreview", "--param", "newPrintJobs=" + JSON.toJSONString(String.format(job, "demo_tpl_salebill")),
                "--param", "oldPrintJobs=" + JSON.toJSONString(String.format(job, "demo_oldtpl_salebill")), "--click", "btncancel");

        // The parent gets two actions; the task read through the first one holds both files, the
        // new engine's first.
        assertEquals(2, r.getJSONObject("parent").getJSONArray("actions").size());
        List<PrtTaskResult.Attach> files = files(r);
        assertEquals("B", files.get(0).getSource());
        assertEquals("A", files.get(1).getSource());
        // Only SO-2026-001 appears in each file; bill 1001 ends with a count of 2, one from each
        // engine, and 1002 stays at 0.
        for (PrtTaskResult.Attach file : files) {
            assertTrue(text(file), text(file).contains("SO-2026-001") && !text(file).contains("SO-2026-002"));
        }
        // each engine counts the prints of its jobs
        assertEquals(Arrays.asList("2", "0"), printCounts());
    }

    private static JSONObject open(String type, String... steps) throws Exception {
        // The steps follow the opening parameters, so they act on the opened picker; pkids lists
        // both bills, so pages come out as 1001 then 1002.
        List<String> args = new ArrayList<>(Arrays.asList("bos_selecttemplate", PrintSelectTemplatePlugin.class.getName(),
                "--param", "formid=demo_salebill", "--param", "text=请选择模板", "--param", "type=" + type,
                "--param", "pkids=[1001,1002]", "--param", "jobname=销售单"));
        args.addAll(Arrays.asList(steps));
        return FormHost.form(args);
    }

    private static List<Object> comboItems(JSONObject r) {
        for (Object a : r.getJSONArray("actions")) {
            // Returns the value of the first action that sets comboItems, and fails the test if
            // the picker sent none.
            if ("comboItems".equals(((JSONObject) a).getString("property"))) {
                return ((JSONObject) a).getJSONArray("value");
            }
        }
        throw new AssertionError("no comboItems in " + r);
    }

    /** The files of the print task that the first download URL shown on the parent names. */
    private static List<PrtTaskResult.Attach> files(JSONObject r) {
        String url = r.getJSONObject("parent").getJSONArray("actions").getJSONObject(0).getJSONObject("customParams")
                .getString("src");
        // The pattern is anchored at the end, so a src such as
        // .../api/print/download.do?taskId=7&attachId=8 yields task 7 and attach 8; the first
        // stored attach must carry that attach id.
        Matcher m = Pattern.compile("/api/print/download\\.do\\?taskId=(\\d+)&attachId=(\\d+)$").matcher(url);
        assertTrue(url, m.find());
        List<PrtTaskResult.Attach> files = PrtTaskResultServiceHelper.getPrtResult(m.group(1)).getAttach();
        assertEquals(m.group(2), files.get(0).getAttachId());
        return files;
    }

    private static String text(PrtTaskResult.Attach file) throws Exception {
        // Joins all pages so that one check can span the whole file.
        return String.join("\n", pageTexts(file.getFilePath()));
    }

    private static List<String> printCounts() throws Exception {
        // Ordered by fid, so the list is always bill 1001's count then 1002's, both as strings.
        return sql("select fprintcount from t_demo_salebill where fid in (1001, 1002) order by fid");
    }
}
