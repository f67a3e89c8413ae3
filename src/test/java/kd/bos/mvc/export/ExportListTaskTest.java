/*
 * Runs the list export task through ExportExample.task on the example input. It then checks the
 * published progress, the export log row and the workbook rows read back from the file service. A
 * @Before reload returns the input before each test. Tests that change the static
 * ExportFileInfo.maxFileRowSize, or that add field-control and privacy rows, undo this in finally
 * blocks so a failing assertion cannot carry the change into later tests. One test instead drives
 * PdfHeaderFooter on an in-memory PDF and reads its page text.
 */
package kd.bos.mvc.export;

import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static kd.bos.mvc.export.ExportExample.logFiles;
import static kd.bos.mvc.export.ExportExample.logRow;
import static kd.bos.mvc.export.ExportExample.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.export.po.ExportFileInfo;
import kd.bos.form.plugin.print.PrintSelectExample;

/**
 * The list export task (ExportListTask) on the example input (see ExportExample), run as the host
 * runner runs it over the open lists demo_expbill_list and demo_expbill_entrylist (export-all on).
 */
public class ExportListTaskTest {

    /**
     * Task parameters shared by every export here: the list's parent page id and the entity
     * demo_expbill, whose name the task receives as given.
     */
    private static final String PARAMS = "{\"parentpageid\": \"form\", \"entitynumber\": \"demo_expbill\","
            + " \"entityname\": \"销售订单\"}";

    private static final String PLUGIN = "kd.bos.list.plugin.AbstractListPlugin";

    /**
     * Opens the bill list with the list plugin and selects bills 3001, 3002 and 3003 in billlistap
     * before the task runs.
     */
    private static final String[] SELECTED = {"demo_expbill_list", PLUGIN, "--select", "billlistap=3001,3002,3003"};

    @Before
    public void loadExample() throws Exception {
        // Reloading per test matters because load replaces the setting row, e.g. the
        // ffillparentlist flag one test turns off.
        ExportExample.load();
    }

    @Test
    public void selectedBillsAreWrittenAsTheListShowsThemWithASummaryRow() throws Exception {
        JSONObject progress = task(ExportListTask.class, PARAMS, SELECTED);

        assertEquals("complete", progress.getString("status"));
        assertTrue(progress.getString("url"), progress.getString("url")
                .startsWith("http://localhost:8080/ierp/attachment/download.do?attachId="));
        // Log row expttype|total|complete: type 1, with all three bills counted both as total and
        // as complete.
        assertEquals("1|3|3", logRow(progress));
        // One workbook holding the captions, the three bills in id order and the summary row,
        // which totals only the amount column: 1200.5 + 88 + 0.75 = 1289.25.
        assertEquals(Arrays.asList(Arrays.asList("单据编号|业务日期|客户|单据状态|金额",
                "SO-001|2026-12-01|华东贸易有限公司|暂存|1200.5",
                "SO-002|2026-12-02|North Star Trading|已审核|88",
                "SO-003|2026-12-03|华东贸易有限公司|已提交|0.75",
                "合计||||1289.25")), logFiles(progress));
    }

    @Test
    public void aPdfHeaderFooterMadeWithATitleWritesTheTitleAndPageNumber() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4, 36, 36, 54, 54);
        // Registered as a page event, the header/footer is called by the writer as pages are
        // produced, so the title and numbering need no code in the document body.
        PdfWriter.getInstance(document, pdf).setPageEvent(new PdfHeaderFooter("销售订单", 12, 10, PageSize.A4));
        document.open();
        document.add(new Paragraph("SO-001"));
        document.close();

        String page = PrintSelectExample.pageTexts(pdf.toByteArray()).get(0);
        // The footer reads page 1 of 1, so the total page count is filled in for this single-page
        // document.
        assertTrue(page, page.contains("销售订单") && page.contains("第 1 页/共 1 页"));
    }

    @Test
    public void exportAllKeepsEachBillWholeInOneFileAndSumsItsAmountOnce() throws Exception {
        // With ffillparentlist set to '0', a bill's further entry lines do not repeat the bill
        // columns, which gives the blank cells checked below.
        sql("update t_bos_exportsetting set ffillparentlist = '0' where fid = 601");
        // At two rows per file, SO-001's two entry lines fill file one, and SO-002 and SO-003 with
        // one line each fill file two, so no bill is split across files.
        ExportFileInfo.maxFileRowSize = 2;
        List<List<String>> files;
        JSONObject progress;
        try {
            // Without --select, export-all on the entry list covers all three bills and their four
            // entry lines.
            progress = task(ExportListTask.class, PARAMS, "demo_expbill_entrylist", PLUGIN);
            files = logFiles(progress);
        } finally {
            ExportFileInfo.maxFileRowSize = 1000000;
        }

        // The log still counts bills rather than entry lines: 3 total and 3 complete.
        assertEquals("1|3|3", logRow(progress));
        String captions = "单据编号|业务日期|客户|单据状态|金额|物料|数量";
        // a bill's second line leaves the bill's values blank; the summary goes in the last file
        assertEquals(Arrays.asList(
                Arrays.asList(captions, "SO-001|2026-12-01|华东贸易有限公司|暂存|1200.5|螺丝 M6|100",
                        "|||||Hex nut|250.5"),
                Arrays.asList(captions, "SO-002|2026-12-02|North Star Trading|已审核|88|垫片 8mm|40",
                        "SO-003|2026-12-03|华东贸易有限公司|已提交|0.75|螺丝 M6|7.25",
                        "合计||||1289.25||397.75")), files);
    }

    @Test
    public void unreadableFieldsAndPrivateFieldsAreMasked() throws Exception {
        // A field-control row for user 1001 on amount makes that field unreadable, so it is
        // written as ******.
        sql("replace into t_host_fieldcontrol (fuserid, fentitynum, forgid, ffieldkey) values (1001, 'demo_expbill', 0, 'amount')");
        // A privacy rule on customer for the EXPORT scene keeps the first and last character and
        // stars the rest, e.g. 8 characters become 1 + 6 stars + 1.
        sql("replace into t_host_privacyfield (fentitynum, ffieldkey, fscene) values ('demo_expbill', 'customer', 'EXPORT')");
        List<String> rows;
        try {
            // the privacy centre reads its rules again after two seconds
            Thread.sleep(2100);
            rows = logFiles(task(ExportListTask.class, PARAMS, SELECTED)).get(0);
        } finally {
            sql("delete from t_host_fieldcontrol where fentitynum = 'demo_expbill'");
            sql("delete from t_host_privacyfield where fentitynum = 'demo_expbill'");
            // Waits again so the deleted rules are no longer applied by the time the next test
            // runs.
            Thread.sleep(2100);
        }

        // subList(1, 4) skips the caption row and the summary row; "North Star Trading" has 18
        // characters, so N + 16 stars + g.
        assertEquals(Arrays.asList("SO-001|2026-12-01|华******司|暂存|******",
                "SO-002|2026-12-02|N****************g|已审核|******",
                "SO-003|2026-12-03|华******司|已提交|******"), rows.subList(1, 4));
    }

    @Test
    public void theSummaryRowMasksTheTotalOfAFieldTheUserMayNotRead() throws Exception {
        sql("replace into t_host_fieldcontrol (fuserid, fentitynum, forgid, ffieldkey) values (1001, 'demo_expbill', 0, 'amount')");
        List<String> rows;
        try {
            rows = logFiles(task(ExportListTask.class, PARAMS, SELECTED)).get(0);
        } finally {
            sql("delete from t_host_fieldcontrol where fentitynum = 'demo_expbill'");
        }

        assertEquals("SO-001|2026-12-01|华东贸易有限公司|暂存|******", rows.get(1));
        // The summary cell for the unreadable amount is masked too, so the total cannot reveal the
        // hidden values.
        assertEquals("合计||||******", rows.get(4));
    }
}
