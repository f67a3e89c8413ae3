/*
 * Runs the entry export dialog through FormHost.form with a parent bill, an entry key, a page id
 * and a setting key naming a stored grid layout. It then reads the JSON result: the action list,
 * the download url, and the files behind that url, read back as rows of cells joined by "|". The
 * tests cover grouped headings with merged cells, splitting lines over several files in one zip,
 * amount precision by currency, quantity precision by unit, and multi-basedata names. Tests that
 * add rows or change the static row limit undo it in finally blocks, so later tests see the
 * example input unchanged.
 */
package kd.bos.form.plugin;

import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.mvc.export.ExportExample;

/**
 * The entry export dialog bos_exportentryconfig over the open bill demo_expbill 3001 (two entry
 * lines) of the example input (see ExportExample), opened as the host runner opens it.
 */
public class ExportEntryConfigPluginTest {

    /**
     * Reloads before every test, since some tests add settings and rows.
     */
    @Before
    public void loadExample() throws Exception {
        ExportExample.load();
    }

    @Test
    public void entryGridIsDownloadedUnderItsGroupHeadingThenTheDialogCloses() throws Exception {
        // Stores user 1001's layout for the setting key: cs gives column order, and cwg puts a
        // group heading over material and qty. Using replace into keeps the step repeatable.
        sql("replace into t_host_usersetting (fuserid, fkey, fvalue) values (1001, 'demo_expbill_grpgrid', ?)",
                "{\"entryentity\": {\"cs\": [\"seq\", \"material\", \"qty\"], \"cwg\": [{\"colId\": \"grp\","
                        + " \"name\": \"物料信息\", \"children\": [{\"colId\": \"material\", \"name\": \"物料\"},"
                        + " {\"colId\": \"qty\", \"name\": \"数量\"}]}]}}");

        JSONObject r = open("demo_expbill_grpgrid");

        // The action order is checked: control call, download, form action, close. The progress
        // labels are filtered out by actions().
        assertEquals(Arrays.asList("invokeControlMethod", "download", "sendFormAction", "close"), actions(r));
        assertTrue(r.getBooleanValue("closed"));
        byte[] file = ExportExample.files(url(r)).get(0);
        // The group heading is its own row with an empty second cell. The seq column listed in cs
        // does not reach the file.
        assertEquals(Arrays.asList("物料信息|", "物料|数量", "螺丝 M6|100.00", "Hex nut|250.50"), ExportExample.rows(file));
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(file))) {
            // The heading cell is merged across both data columns, A1 to B1.
            assertEquals("A1:B1", wb.getSheetAt(0).getMergedRegion(0).formatAsString());
        }
    }

    @Test
    public void linesOverTheFileSizeGoInSeveralFilesOfOneZip() throws Exception {
        // The limit is a static, so it is put back in finally even when open throws; otherwise
        // every later export would split at one line.
        ExportFileInfo.maxFileRowSize = 1;
        JSONObject r;
        try {
            r = open("demo_expbill_entrygrid");
        } finally {
            ExportFileInfo.maxFileRowSize = 1000000;
        }

        // The url is passed as the failure message, so a wrong extension shows what came back.
        assertTrue(url(r), url(r).endsWith(".zip"));
        List<byte[]> files = ExportExample.files(url(r));
        assertEquals(2, files.size());
        // Each file repeats the header row and holds one line: 2 lines at 1 per file give 2 files.
        assertEquals(Arrays.asList("物料|数量", "螺丝 M6|100.00"), ExportExample.rows(files.get(0)));
        assertEquals(Arrays.asList("物料|数量", "Hex nut|250.50"), ExportExample.rows(files.get(1)));
    }

    @Test
    public void amountsAreWrittenInThePrecisionOfTheirCurrency() throws Exception {
        // 金额 in the bill's currency JPY (no decimals), 付款金额 in each line's currency; a line
        // without one takes the main currency's 2 places
        sql("insert into t_demo_amtbillentry (fentryid, fid, fseq, famount, fpaycurrency, fpayamount)"
                + " values (73, 7001, 3, 3, 0, 7.777)");
        JSONObject r;
        try {
            r = FormHost.form(Arrays.asList("bos_exportentryconfig", ExportEntryConfigPlugin.class.getName(),
                    "--parent", "demo_amtbill:7001", "--param", "entrykey=entryentity", "--param", "pageid=root",
                    "--param", "settingkey=demo_amtbill_entrygrid"));
        } finally {
            // The added line is removed in finally, so it never reaches other tests.
            sql("delete from t_demo_amtbillentry where fentryid = 73");
        }

        // Worked numbers: the added line has no pay currency, so 7.777 rounds to 7.78 at the main
        // currency's 2 places. Its JPY amount 3 stays 3.
        assertEquals(Arrays.asList("金额|付款币别|付款金额", "1501|美元|12.35", "800|日元|100", "3||7.78"),
                ExportExample.rows(ExportExample.files(url(r)).get(0)));
    }

    @Test
    public void amountsWithoutCurrencyTakeTheMainCurrencyPlacesAndQuantitiesTheirUnitPrecision() throws Exception {
        // 损失金额 has no currency field (scale 4: the main currency's 2 places, zero not shown); 数量's units kg and pcs keep 1 and 0 decimals
        JSONObject r = FormHost.form(Arrays.asList("bos_exportentryconfig", ExportEntryConfigPlugin.class.getName(),
                "--parent", "demo_amtbill:7001", "--param", "entrykey=entryentity", "--param", "pageid=root",
                "--param", "settingkey=demo_amtbill_lossgrid"));

        // The empty first cell on the last row is the zero loss amount, which is not shown.
        assertEquals(Arrays.asList("损失金额|数量", "12.35|3.1", "|11"), ExportExample.rows(ExportExample.files(url(r)).get(0)));
    }

    @Test
    public void aMultiBasedataColumnWithoutDisplayPropertyShowsTheNamesOfItsValues() throws Exception {
        // Registers a bill whose entry has a mulbasedata field, stored in its own table and
        // referencing demo_material.
        EntityMetadataCache.register(JSON.parseArray("[{\"id\": \"demo_mulbdbill\", \"type\": \"bill\","
                + " \"table\": \"t_demo_mulbdbill\", \"fields\": [{\"key\": \"billno\", \"type\": \"text\"}],"
                + " \"entries\": [{\"key\": \"entryentity\", \"table\": \"t_demo_mulbdbillentry\", \"fields\": ["
                + "{\"key\": \"materials\", \"type\": \"mulbasedata\", \"ref\": \"demo_material\","
                + " \"table\": \"t_demo_mulbdbillmat\", \"name\": \"物料\"}]}]}]"));
        sql("replace into t_demo_mulbdbill (fid, fbillno) values (8001, 'MB-001')");
        sql("replace into t_demo_mulbdbillentry (fentryid, fid, fseq) values (81, 8001, 1)");
        // Entry 81 holds two material ids, 21 and 22.
        sql("replace into t_demo_mulbdbillmat (fpkid, fentryid, fbasedataid) values (1, 81, 21), (2, 81, 22)");
        sql("replace into t_host_usersetting (fuserid, fkey, fvalue) values (1001, 'demo_mulbdbill_grid', ?)",
                "{\"entryentity\": {\"cs\": [\"seq\", \"materials\"], \"cwg\": [{\"colId\": \"materials\", \"name\": \"物料\"}]}}");
        JSONObject r;
        try {
            r = FormHost.form(Arrays.asList("bos_exportentryconfig", ExportEntryConfigPlugin.class.getName(),
                    "--parent", "demo_mulbdbill:8001", "--param", "entrykey=entryentity", "--param", "pageid=root",
                    "--param", "settingkey=demo_mulbdbill_grid"));
        } finally {
            // Cleanup goes from child table to parent, then removes the stored layout.
            sql("delete from t_demo_mulbdbillmat where fentryid = 81");
            sql("delete from t_demo_mulbdbillentry where fid = 8001");
            sql("delete from t_demo_mulbdbill where fid = 8001");
            sql("delete from t_host_usersetting where fkey = 'demo_mulbdbill_grid'");
        }

        // With no display property, the values are written as their names joined by ";".
        assertEquals(Arrays.asList("物料", "螺丝 M6;Hex nut"), ExportExample.rows(ExportExample.files(url(r)).get(0)));
    }

    /**
     * Always uses the open bill demo_expbill 3001; only the layout varies between tests.
     */
    private static JSONObject open(String settingKey) throws Exception {
        return FormHost.form(Arrays.asList("bos_exportentryconfig", ExportEntryConfigPlugin.class.getName(),
                "--parent", "demo_expbill:3001", "--param", "entrykey=entryentity", "--param", "pageid=root",
                "--param", "settingkey=" + settingKey));
    }

    /** The dialog's actions but the progress labels it sets. */
    private static List<String> actions(JSONObject r) {
        List<String> actions = new ArrayList<>();
        for (Object a : r.getJSONArray("actions")) {
            String action = ((JSONObject) a).getString("action");
            if (!"setFieldProperty".equals(action)) {
                actions.add(action);
            }
        }
        return actions;
    }

    /**
     * Returns the url of the first download action.
     */
    private static String url(JSONObject r) {
        JSONArray actions = r.getJSONArray("actions");
        for (Object a : actions) {
            if ("download".equals(((JSONObject) a).getString("action"))) {
                return ((JSONObject) a).getString("url");
            }
        }
        // Fails with the whole action list, so a missing download shows what the dialog did
        // instead.
        throw new AssertionError("no download in " + actions);
    }
}
