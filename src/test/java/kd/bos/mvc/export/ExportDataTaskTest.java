/*
 * Runs ExportDataTask through ExportExample.task over a list form and checks the task's final
 * progress, its log row and the workbooks it stored. PARAMS is the task's JSON input, filled per
 * test with the template id and the export type, IMPT or EXPT; LIST opens the list with nothing
 * selected, and SELECTED also checks bills 3001 to 3003. The tests that lower
 * ExportFileInfo.maxFileRowSize set it back in finally, because it is a static read by every later
 * export.
 */
package kd.bos.mvc.export;

import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static kd.bos.mvc.export.ExportExample.logFiles;
import static kd.bos.mvc.export.ExportExample.logRow;
import static kd.bos.mvc.export.ExportExample.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.export.po.ExportFileInfo;

/**
 * The template export task (ExportDataTask) on the example input (see ExportExample), run as the
 * host runner runs it over the open list demo_expbill_list.
 */
public class ExportDataTaskTest {

    /**
     * templateId is formatted unquoted as a number and EXPORT_LIST_TYPE as a string, as in 501 and
     * "EXPT"; parentpageid names the page the bills are taken from.
     */
    private static final String PARAMS = "{\"parentpageid\": \"form\", \"entitynumber\": \"demo_expbill\","
            + " \"entityname\": \"销售订单\", \"templateId\": %s, \"EXPORT_LIST_TYPE\": \"%s\"}";

    private static final String[] LIST = {"demo_expbill_list", "kd.bos.list.plugin.AbstractListPlugin"};

    /**
     * Selects the three bills in the list before the task runs, so their entry lines are exported
     * in bill order.
     */
    private static final String[] SELECTED = {LIST[0], LIST[1], "--select", "billlistap=3001,3002,3003"};

    private static final String IMPT_HEADER = "销售订单(demo_expbill)|||||物料明细(entryentity)||";

    private static final String CAPTIONS = "单据编号|业务日期|客户.名称|单据状态|金额|物料.编码|物料.名称|数量";

    @Before
    public void loadExample() throws Exception {
        ExportExample.load();
    }

    @Test
    public void exportTemplateWritesEachEntryLineWithItsBillAndLogsTheDownload() throws Exception {
        JSONObject progress = task(ExportDataTask.class, String.format(PARAMS, 501, "EXPT"), SELECTED);

        assertEquals("complete", progress.getString("status"));
        assertEquals(100, progress.getIntValue("progress"));
        assertTrue(progress.getString("url"), progress.getString("url")
                .startsWith("http://localhost:8080/ierp/attachment/download.do?attachId="));
        assertEquals("3|3|3", logRow(progress));
        // the export template's setting is unset: parent values are filled on every line
        assertEquals(Arrays.asList(Arrays.asList(CAPTIONS,
                "SO-001|2026-12-01|华东贸易有限公司|暂存|1,200.50|M001|螺丝 M6|100.00",
                "SO-001|2026-12-01|华东贸易有限公司|暂存|1,200.50|M002|Hex nut|250.50",
                "SO-002|2026-12-02|North Star Trading|已审核|88.00|M003|垫片 8mm|40.00",
                "SO-003|2026-12-03|华东贸易有限公司|已提交|0.75|M001|螺丝 M6|7.25")), logFiles(progress));
    }

    @Test
    public void everyFileOfASplitExportStartsUnderTheTemplatesOwnHeaderRows() throws Exception {
        // settings opposite to the defaults: there the later files once took the other header
        sql("update t_bos_exportsetting set ffillparentimpt = '1', ffillparentexpt = '0' where fid = 601");
        // Two data lines per file turn the four entry lines into two files for each export type.
        ExportFileInfo.maxFileRowSize = 2;
        try {
            // With ffillparentimpt set, the IMPT run fills parent values on every line, while the
            // EXPT run, its flag cleared, leaves them blank after a bill's first line.
            JSONObject impt = task(ExportDataTask.class, String.format(PARAMS, 501, "IMPT"), SELECTED);
            JSONObject expt = task(ExportDataTask.class, String.format(PARAMS, 501, "EXPT"), SELECTED);

            String types = "文本|日期|基础资料名称|下拉选项|数值|基础资料编码|基础资料名称|数值";
            String keys = "billno|date|customer.name|status|amount|material.number|material.name|qty";
            assertEquals("2|3|3", logRow(impt));
            List<List<String>> files = logFiles(impt);
            // Both files of the IMPT run start with all four header rows, the last giving each
            // column's field type, before their two data lines.
            assertEquals(2, files.size());
            assertEquals(Arrays.asList(IMPT_HEADER, CAPTIONS, keys, types,
                    "SO-001|2026-12-01|华东贸易有限公司|暂存|1,200.50|M001|螺丝 M6|100.00",
                    "SO-001|2026-12-01|华东贸易有限公司|暂存|1,200.50|M002|Hex nut|250.50"), files.get(0));
            assertEquals(Arrays.asList(IMPT_HEADER, CAPTIONS, keys, types,
                    "SO-002|2026-12-02|North Star Trading|已审核|88.00|M003|垫片 8mm|40.00",
                    "SO-003|2026-12-03|华东贸易有限公司|已提交|0.75|M001|螺丝 M6|7.25"), files.get(1));

            // and without filling, a bill's later lines leave its values blank
            assertEquals(Arrays.asList(
                    Arrays.asList(CAPTIONS, "SO-001|2026-12-01|华东贸易有限公司|暂存|1,200.50|M001|螺丝 M6|100.00",
                            "|||||M002|Hex nut|250.50"),
                    Arrays.asList(CAPTIONS, "SO-002|2026-12-02|North Star Trading|已审核|88.00|M003|垫片 8mm|40.00",
                            "SO-003|2026-12-03|华东贸易有限公司|已提交|0.75|M001|螺丝 M6|7.25")), logFiles(expt));
        } finally {
            // Puts back the size that the other tests run with.
            ExportFileInfo.maxFileRowSize = 1000000;
        }
    }

    @Test
    public void aBillOverTheFileSizeIsSplitIntoFilesOfItsOwnRows() throws Exception {
        // 3001: one line, 3002: three lines, 3003: none
        sql("update t_demo_expbillentry set fid = 3002, fseq = fentryid where fentryid > 31");
        // After the update 3001 has one line and 3002 three; with two rows per file, 3001's line
        // is alone in the first file, 3002's lines are split 2 then 1 over files two and three,
        // and 3003, with no lines, gets a fourth file holding only its bill values.
        ExportFileInfo.maxFileRowSize = 2;
        List<List<String>> files;
        try {
            files = logFiles(task(ExportDataTask.class, String.format(PARAMS, 501, "EXPT"), SELECTED));
        } finally {
            ExportFileInfo.maxFileRowSize = 1000000;
        }

        String so2 = "SO-002|2026-12-02|North Star Trading|已审核|88.00|";
        assertEquals(Arrays.asList(
                Arrays.asList(CAPTIONS, "SO-001|2026-12-01|华东贸易有限公司|暂存|1,200.50|M001|螺丝 M6|100.00"),
                Arrays.asList(CAPTIONS, so2 + "M002|Hex nut|250.50", so2 + "M003|垫片 8mm|40.00"),
                Arrays.asList(CAPTIONS, so2 + "M001|螺丝 M6|7.25"),
                Arrays.asList(CAPTIONS, "SO-003|2026-12-03|华东贸易有限公司|已提交|0.75")), files);
    }

    @Test
    public void withoutBillsToExportTheTaskEndsWithoutAFile() throws Exception {
        // Pointing parentpageid at a page that is not open makes the task fail with a message,
        // with neither an exception nor a log id.
        JSONObject closed = task(ExportDataTask.class, String.format(PARAMS, 501, "EXPT")
                .replace("\"form\"", "\"closed-list\""));

        assertEquals("fail", closed.getString("status"));
        assertEquals("父列表已经关闭，无法获取需要引出的单据", closed.getString("message"));
        assertNull(closed.get("exception"));
        assertNull(closed.get("logId"));

        // nothing selected on a list without export-all: nothing is exported
        JSONObject none = task(ExportDataTask.class, String.format(PARAMS, 501, "EXPT"), LIST);

        // The task still completes, with a total of 0 and no URL.
        assertEquals("complete", none.getString("status"));
        assertEquals(0, none.getIntValue("total"));
        assertNull(none.get("url"));
        // The log row's null download URL reads as the text null, because sql joins each column's
        // string value.
        assertEquals(Arrays.asList("0|null"), sql("select ftotal, fdownloadurl from t_bos_exportlog where fid = ?",
                none.getLong("logId")));
    }
}
