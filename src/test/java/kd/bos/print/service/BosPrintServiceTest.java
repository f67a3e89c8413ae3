/*
 * Runs print jobs through the print service against the example input, loaded once per class, and
 * reads each produced PDF back as page texts to check what was printed. work builds a one-task job
 * on the stored template: loaded by id when metadata is null, or given as metadata a test has
 * changed. text makes controls that tests add to such metadata. Tests that change shared rows
 * (field control, a bill's customer) undo the change in finally, and the per-thread ExecuteContext
 * is cleared after each test. Further tests cover template lookup, formula parsing, direct print
 * tasks and the error codes of failed jobs.
 */
package kd.bos.print.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostDb;
import host.HostRunner;
import host.Registry;
import kd.bos.form.plugin.print.PrintSelectExample;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.RichText;
import kd.bos.print.api.metedata.control.Text;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.plugin.IPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.service.PrtAttach;

/**
 * The print jobs of the print service on the example input examples/print-bills.json: two sale
 * bills (1001, 1002) with three entry rows each and the template demo_tpl_salebill. Variants of
 * the template are made in code from the stored one and handed to the job, the stored row stays.
 */
public class BosPrintServiceTest {

    private static final String TPL = "demo_tpl_salebill";

    /**
     * Text looked for on output pages: present with the stored template, absent once its paper
     * turns the watermark off.
     */
    private static final String LICENCE_WATERMARK = "未授权";

    /**
     * Settings first, then the example bills, template and tables for every test; some tests later
     * add their own rows on top.
     */
    @BeforeClass
    public static void loadExampleInput() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostRunner.loadInput("examples/print-bills.json");
    }

    @After
    public void dropExecuteContext() {
        // the context is per thread and doPreview leaves its preview flag on it
        ExecuteContext.set(null);
    }

    @Test
    public void printWritesEveryBillWithItsEntryRowsAndTheResultReadsBack() throws Exception {
        // One call prints both bills into one attachment, and each bill fills one page of that
        // file.
        PrtAttach attach = BosPrintServiceHelper.doPrint(work(null, 1001L, 1002L));

        assertEquals("demo_salebill", attach.getFormId());
        assertEquals(1, attach.getAttachDetail().size());
        PrtAttach.AttachDetail file = attach.getAttachDetail().get(0);
        assertEquals("B", file.getSource());
        assertTrue(file.getFileName().endsWith(".pdf"));
        List<String> pages = PrintSelectExample.pageTexts(file.getFilePath());
        assertEquals(2, pages.size());
        // Entry amounts 100.00 + 250.50 + 40.00 give the total 390.50; on the second bill, 7.00 +
        // 12.00 + 3.00 give 22.00.
        assertContainsAll(pages.get(0), "SO-2026-001", "2026-12-01", "Hex nut", "100.00", "250.50", "40.00", "390.50");
        assertContainsAll(pages.get(1), "SO-2026-002", "2026-12-02", "North Star Trading", "Bracket", "Hex nut",
                "7.00", "12.00", "3.00", "22.00");
        // Data of one bill must not appear on the other bill's page.
        assertFalse(pages.get(0).contains("SO-2026-002"));
        // default page numbers count the pages of each bill
        assertContainsAll(pages.get(0), "第1页 共1页");
        assertContainsAll(pages.get(1), "第1页 共1页");
        // the example template shows the watermark, and the host holds no licence
        assertContainsAll(pages.get(0), LICENCE_WATERMARK);

        // The attachment is stored under its task id and reads back with the same file path and
        // name.
        PrtAttach readBack = BosPrintServiceHelper.getPrtAttach(attach.getTaskId());
        assertEquals(1, readBack.getAttachDetail().size());
        assertEquals(file.getFilePath(), readBack.getAttachDetail().get(0).getFilePath());
        assertEquals(file.getFileName(), readBack.getAttachDetail().get(0).getFileName());
    }

    @Test
    public void previewReturnsThePathOfTheFirstFile() throws Exception {
        // doPreview needs the task's formId, pageId and printType filled in here, although doPrint
        // runs without them.
        PrintMetadata metadata = new BosPrintBusinessServiceImpl().getPrintMetadata(TPL);
        PrintWork work = work(metadata, 1002L);
        PrintTask task = work.getTaskList().get(0);
        task.setFormId(metadata.getFormId());
        task.setPageId(work.getPageId());
        task.setPrintType("billForm");

        String path = new BosPrintServiceImpl().doPreview(work);

        // After the call, the thread's ExecuteContext still holds the task id used to find the
        // attachment, which is why @After clears it.
        PrtAttach attach = BosPrintServiceHelper.getPrtAttach(ExecuteContext.get().getTaskId());
        assertEquals(attach.getAttachDetail().get(0).getFilePath(), path);
        List<String> pages = PrintSelectExample.pageTexts(path);
        assertEquals(1, pages.size());
        assertContainsAll(pages.get(0), "SO-2026-002", "Bracket", "22.00");
    }

    @Test
    public void aWorkWithItsTemplateLoadedPrintsAfterASerializedCopyIsSent() throws Exception {
        // The work, with its loaded template inside, must survive a Java serialization round trip,
        // so PrintWork and all it holds have to stay Serializable. Printing the copy still gives
        // the first bill and its total of 390.50.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(work(new BosPrintBusinessServiceImpl().getPrintMetadata(TPL), 1001L));
        }
        PrintWork copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (PrintWork) in.readObject();
        }

        PrtAttach attach = BosPrintServiceHelper.doPrint(copy);

        assertContainsAll(PrintSelectExample.pageTexts(attach.getAttachDetail().get(0).getFilePath()).get(0), "SO-2026-001", "390.50");
    }

    @Test
    public void templateIdsAreFoundByNumber() {
        // A template number maps to its id, and an unknown number gives null. The list overload
        // leaves unknown numbers out of the map instead of mapping them to null.
        assertEquals(TPL, BosPrintServiceHelper.getTplIdByNum("demo_salebill_tpl"));
        assertNull(BosPrintServiceHelper.getTplIdByNum("no_such_tpl"));

        Map<String, String> ids = BosPrintServiceHelper.getTplIdByNum(Arrays.asList("demo_salebill_tpl", "no_such_tpl"));
        assertEquals(Collections.singletonMap("demo_salebill_tpl", TPL), ids);
    }

    @Test
    public void theCallStartTakesAJsonArrayAsTheListOverload() {
        // The JSON array has one element that is itself an array, so invokeJson passes one list
        // argument and resolves to the List overload, giving the same map as the direct call.
        Object ids = Registry.invokeJson(BosPrintServiceHelper.class, null, "getTplIdByNum",
                JSON.parseArray("[[\"demo_salebill_tpl\", \"no_such_tpl\"]]").toArray());
        assertEquals(Collections.singletonMap("demo_salebill_tpl", TPL), ids);
    }

    @Test
    public void anEmptyPictureDrawsNothingAndEveryBillPrints() throws Exception {
        // a form with a picture field, its template (bill number and picture) and three bills:
        // with a picture, with an empty one and with none
        EntityMetadataCache.register(JSON.parseArray("[{\"id\": \"demo_picbill\", \"type\": \"bill\", \"table\": \"t_demo_picbill\","
                + " \"fields\": [{\"key\": \"billno\", \"type\": \"text\"}, {\"key\": \"photo\", \"type\": \"picture\"}]}]"));
        // Shared start of both controls: main data source, x 0, 60 by 10. Each control then adds
        // its type, id, y and field.
        String control = "{\"dataSource\": \"demo_picbill\", \"dsType\": \"Main\", \"x\": 0, \"width\": 60, \"height\": 10, ";
        String tpl = "{\"id\": \"demo_tpl_picbill\", \"formId\": \"demo_picbill\", \"version\": \"2\", \"type\": \"PrintMetadata\","
                + " \"paper\": {\"type\": \"Paper\", \"id\": \"paper\", \"paperType\": \"A4\", \"width\": 210, \"height\": 297},"
                + " \"pages\": [[" + control + "\"type\": \"Text\", \"id\": \"billno\", \"y\": 0, \"bindField\": \"billno\"}, "
                + control + "\"type\": \"Image\", \"id\": \"photo\", \"y\": 10, \"bindField\": \"photo\"}]]}";
        // Three bills: 3001 with an image data URI, 3002 with an empty string and 3003 without the
        // column. Alongside them go a form design row and an enabled template row numbered
        // demo_picbill_tpl.
        JSONObject rows = JSON.parseObject("{\"t_meta_formdesign\": [{\"fid\": \"demo_picbill\", \"fnumber\": \"demo_picbill\","
                + " \"fmodeltype\": \"BillFormModel\"}], \"t_demo_picbill\": [{\"fid\": 3001, \"fbillno\": \"PB-001\", \"fphoto\":"
                + " \"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAICAIAAAB/FOjAAAAAE0lEQVR4nGM4ISdHEmIY1UALDQDkVYIBxErvjQAAAABJRU5ErkJggg==\"},"
                + " {\"fid\": 3002, \"fbillno\": \"PB-002\", \"fphoto\": \"\"}, {\"fid\": 3003, \"fbillno\": \"PB-003\"}],"
                + " \"t_svc_printmeta\": [{\"fid\": \"demo_tpl_picbill\", \"fnumber\": \"demo_picbill_tpl\", \"fformid\": \"demo_picbill\","
                + " \"ftype\": \"B\", \"fenable\": \"1\", \"fversion\": \"2\"}]}");
        // The template JSON goes in as a string after parsing, so it needs no escaping inside the
        // row literal.
        rows.getJSONArray("t_svc_printmeta").getJSONObject(0).put("fdata", tpl);
        HostDb.load(rows);
        PrintWork work = work(null, 3001L, 3002L, 3003L);
        // The task names the picture template in place of the default one set by work.
        work.getTaskList().get(0).setTplId("demo_tpl_picbill");

        String path = BosPrintServiceHelper.doPrint(work).getAttachDetail().get(0).getFilePath();

        List<String> pages = PrintSelectExample.pageTexts(path);
        assertEquals(3, pages.size());
        // Each of the three bills gets its own page with its number, whichever form its picture
        // takes.
        for (int i = 0; i < 3; i++) {
            assertContainsAll(pages.get(i), "PB-00" + (i + 1));
        }
    }

    @Test
    public void aFieldTheUserMayNotViewPrintsBlank() throws Exception {
        // A field control row for demo_salebill's customer field. finally deletes it so the other
        // tests print the customer again.
        PrintSelectExample.sql("replace into t_host_fieldcontrol (fuserid, fentitynum, forgid, ffieldkey) values (1001, 'demo_salebill', 0, 'customer')");
        String page;
        try {
            page = PrintSelectExample.pageTexts(BosPrintServiceHelper.doPrint(work(null, 1001L)).getAttachDetail().get(0).getFilePath()).get(0);
        } finally {
            PrintSelectExample.sql("delete from t_host_fieldcontrol where fentitynum = 'demo_salebill'");
        }
        assertContainsAll(page, "SO-2026-001", "2026-12-01", "Hex nut", "390.50");
        // The customer's name from the example data must be missing, while the rest of the bill
        // still prints.
        assertFalse(page.contains("华东贸易有限公司"));
    }

    @Test
    public void directPrintQueuesOneCloudPrintTaskPerFile() throws Exception {
        // A print service and a cloud printer that refers to it by fserviceid; the printer's id is
        // what doPrintDirect receives, as a string.
        JSONObject rows = new JSONObject();
        rows.put("t_svc_printservice", JSON.parseArray("[{\"fid\": 9101, \"fnumber\": \"PS-TEST\", \"fname\": \"Print service\"}]"));
        rows.put("t_svc_cloudprinter", JSON.parseArray("[{\"fid\": 9201, \"fnumber\": \"CP-TEST\", \"fname\": \"Office printer\","
                + " \"fprinteraddress\": \"10.0.0.50\", \"fserviceid\": 9101}]"));
        HostDb.load(rows);

        PrtAttach attach = BosPrintServiceHelper.doPrintDirect("9201", work(null, 1001L));

        PrtAttach.AttachDetail file = attach.getAttachDetail().get(0);
        // The task row is looked up by the attachment's file path. It must copy the file name and
        // the printer's id, service and address, carry the listed status, type and enable values,
        // and take its creator from the user.id system property. A second row for the same file
        // fails the test.
        try (Connection con = HostDb.connection(); PreparedStatement ps = con.prepareStatement(
                "select fname, fbsdprinterid, fserviceid, fprinteraddress, fprintstatus, fprinttype, fenable, fcreatorid"
                        + " from t_svc_printtask where ffilepath = ?")) {
            ps.setString(1, file.getFilePath());
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue("no print task for " + file.getFilePath(), rs.next());
                assertEquals(file.getFileName(), rs.getString("fname"));
                assertEquals(9201L, rs.getLong("fbsdprinterid"));
                assertEquals(9101L, rs.getLong("fserviceid"));
                assertEquals("10.0.0.50", rs.getString("fprinteraddress"));
                assertEquals("1", rs.getString("fprintstatus"));
                assertEquals("pdf", rs.getString("fprinttype"));
                assertEquals("1", rs.getString("fenable"));
                assertEquals(Long.parseLong(System.getProperty("user.id")), rs.getLong("fcreatorid"));
                assertFalse(rs.next());
            }
        }

        try {
            // An id with no printer row fails with a KDBizException whose message names printerId.
            BosPrintServiceHelper.doPrintDirect("9299", work(null, 1001L));
            fail("unknown printer");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("printerId"));
        }
    }

    @Test
    public void stopPrintEndsTheComputeAfterTheBillInHand() throws Exception {
        // a template plug-in asks to stop while the first bill is being laid out
        PrintMetadata metadata = new BosPrintBusinessServiceImpl().getPrintMetadata(TPL);
        // Plug-ins are attached as a JSON list naming the class; type 0 is passed as given.
        metadata.setPlugins("[{\"className\": \"" + StopOnFirstWidget.class.getName() + "\", \"type\": \"0\"}]");

        // Two bills are asked for but only the first prints: one page with its number and total.
        PrtAttach attach = BosPrintServiceHelper.doPrint(work(metadata, 1001L, 1002L));

        List<String> pages = PrintSelectExample.pageTexts(attach.getAttachDetail().get(0).getFilePath());
        assertEquals(1, pages.size());
        assertContainsAll(pages.get(0), "SO-2026-001", "390.50");
    }

    /** Template plug-in that calls stopPrint for its own task at the first widget. */
    public static class StopOnFirstWidget implements IPrintPlugin {
        @Override
        public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
            // Takes the running job's task id from the thread's ExecuteContext, during the layout
            // of the first bill.
            new BosPrintServiceImpl().stopPrint(ExecuteContext.get().getTaskId());
        }
    }

    @Test
    public void formulasAreEvaluatedAndChecked() {
        // Formula parts mix plain strings with field maps. 'parse' evaluates them, joining the
        // text to the sum 100 + 250.5 + 40 = 390.5, while 'validateFormula' returns an empty
        // string when the syntax is valid.
        BosPrintServiceImpl service = new BosPrintServiceImpl();
        List<Object> total = new ArrayList<>(Arrays.asList("\"Total: \"+sum(", qtyField(), ")"));
        assertEquals("Total: 390.5", service.formulaResolution(total, "parse"));
        List<Object> check = new ArrayList<>(Arrays.asList("if(", qtyField(), ">100,\"big\",\"small\")"));
        assertEquals("", service.formulaResolution(check, "validateFormula"));

        try {
            // A trailing + after sum() is invalid, and the message starts with the syntax check
            // prompt.
            service.formulaResolution(new ArrayList<>(Arrays.asList("sum(", qtyField(), ")+")), "validateFormula");
            fail("dangling operator");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("请检查核对函数语法"));
        }
    }

    private static Map<String, Object> qtyField() {
        // Field part of a formula: value holds the qty list, alongside the format, field and entry
        // data source a template control would give.
        Map<String, Object> field = new HashMap<>();
        field.put("value", new ArrayList<>(Arrays.asList(new BigDecimal("100"), new BigDecimal("250.5"), new BigDecimal("40"))));
        field.put("textFormat", "Number");
        field.put("bindField", "qty");
        field.put("dataSource", "demo_salebill.entryentity");
        return field;
    }

    @Test
    public void unknownTemplateGivesTheTemplateMissingCode() {
        PrintWork work = work(null, 1001L);
        work.getTaskList().get(0).setTplId("no_such_tpl");
        // An unknown template id makes doPrint throw a PrintException with code 4.
        try {
            BosPrintServiceHelper.doPrint(work);
            fail("unknown template");
        } catch (PrintException e) {
            assertEquals("4", e.getCode());
        }
    }

    @Test
    public void pageNumTypeTwoNumbersThePagesOfTheWholeJob() throws Exception {
        PrintWork work = work(null, 1001L, 1002L);
        // Page number type 2 counts pages over the whole job, so the bills print 1 of 2 and 2 of 2
        // instead of 1 of 1 each.
        work.setPageNumType("2");

        PrtAttach attach = BosPrintServiceHelper.doPrint(work);

        List<String> pages = PrintSelectExample.pageTexts(attach.getAttachDetail().get(0).getFilePath());
        assertEquals(2, pages.size());
        assertContainsAll(pages.get(0), "SO-2026-001", "第1页 共2页");
        assertContainsAll(pages.get(1), "SO-2026-002", "第2页 共2页");
    }

    @Test
    public void templateWithoutWatermarkPrintsNoLicenceWatermark() throws Exception {
        PrintMetadata metadata = new BosPrintBusinessServiceImpl().getPrintMetadata(TPL);
        // With the paper's watermark off, the watermark text the stored template prints is gone.
        metadata.getPaper().setShowWaterMark(false);

        PrtAttach attach = BosPrintServiceHelper.doPrint(work(metadata, 1001L));

        String page = PrintSelectExample.pageTexts(attach.getAttachDetail().get(0).getFilePath()).get(0);
        assertContainsAll(page, "SO-2026-001");
        assertFalse(page.contains(LICENCE_WATERMARK));
    }

    @Test
    public void richTextControlPrintsTheHtmlOfItsBoundField() throws Exception {
        PrintMetadata metadata = new BosPrintBusinessServiceImpl().getPrintMetadata(TPL);
        // The first page's control list is changed in place and then passed along as metadata.
        List<Control> controls = metadata.getPages().get(0);
        // the bill number prints only through the rich text
        controls.removeIf(c -> "billno".equals(c.getId()));
        // Rich text 35 mm down, 120 by 15, bound to the bill number of the main source.
        RichText richText = new RichText();
        richText.setType("RichText");
        richText.setId("rt");
        richText.setX(0);
        richText.setY(35);
        richText.setWidth(120);
        richText.setHeight(15);
        richText.setDataSource("demo_salebill");
        richText.setDsType("Main");
        richText.setBindField("billno");
        controls.add(richText);

        // Both bills show their number through the rich text, while their entry rows still print.
        PrtAttach attach = BosPrintServiceHelper.doPrint(work(metadata, 1001L, 1002L));

        List<String> pages = PrintSelectExample.pageTexts(attach.getAttachDetail().get(0).getFilePath());
        assertEquals(2, pages.size());
        assertContainsAll(pages.get(0), "SO-2026-001", "Hex nut");
        assertContainsAll(pages.get(1), "SO-2026-002", "Bracket");
    }

    @Test
    public void aFormulaOnAnAlreadyBoundDataSourcePrintsItsFields() throws Exception {
        // the customer's number is bound only in a formula whose control names the bill, which
        // earlier controls already bind
        PrintMetadata metadata = new BosPrintBusinessServiceImpl().getPrintMetadata(TPL);
        // The formula control has no bind field of its own. Its single item binds customer.number
        // of the main source, which prints C001 for bill 1001.
        Text formula = text("custno", "demo_salebill", "Formula", null);
        Map<String, Object> item = new HashMap<>();
        item.put("dataSource", "demo_salebill");
        item.put("dsType", "Main");
        item.put("bindField", "customer.number");
        item.put("textFormat", "Text");
        formula.setFormulaData(new ArrayList<>(Collections.singletonList(item)));
        metadata.getPages().get(0).add(formula);

        PrtAttach attach = BosPrintServiceHelper.doPrint(work(metadata, 1001L));

        String page = PrintSelectExample.pageTexts(attach.getAttachDetail().get(0).getFilePath()).get(0);
        assertContainsAll(page, "SO-2026-001", "C001");
    }

    @Test
    public void aControlBoundToABareReferenceFieldDoesNotStopThePrint() throws Exception {
        PrintMetadata metadata = new BosPrintBusinessServiceImpl().getPrintMetadata(TPL);
        // Bound to customer itself rather than to a property of it. The print still completes and
        // shows the customer's name.
        Text customer = text("customerref", "demo_salebill", "Main", "customer");
        metadata.getPages().get(0).add(customer);

        PrtAttach attach = BosPrintServiceHelper.doPrint(work(metadata, 1001L));

        String page = PrintSelectExample.pageTexts(attach.getAttachDetail().get(0).getFilePath()).get(0);
        assertContainsAll(page, "SO-2026-001", "华东贸易有限公司", "390.50");
    }

    @Test
    public void aBillWithoutARelatedValuePrintsNoRelatedDataOfTheBillBefore() throws Exception {
        // the customer's number comes from the referenced customer, joined by the bill's customer
        PrintMetadata metadata = new BosPrintBusinessServiceImpl().getPrintMetadata(TPL);
        // unionfield is a JSON string inside JSON, hence the double escaping. It joins the bill's
        // customer to the id of demo_customer.
        metadata.setRefDs("[{\"formId\": \"demo_customer\", \"unionfield\":"
                + " \"{\\\"mainunionfield\\\": \\\"customer\\\", \\\"combofield\\\": \\\"=\\\", \\\"importunionfield\\\": \\\"id\\\"}\"}]");
        // Ref control printing the referenced customer's number.
        Text number = text("refno", "demo_customer", "Ref", "number");
        metadata.getPages().get(0).add(number);
        // Bill 1002 loses its customer for this test; finally restores 12 so later tests see the
        // example data.
        PrintSelectExample.sql("update t_demo_salebill set fcustomerid = null where fid = ?", 1002L);
        List<String> pages;
        try {
            pages = PrintSelectExample.pageTexts(BosPrintServiceHelper.doPrint(work(metadata, 1001L, 1002L))
                    .getAttachDetail().get(0).getFilePath());
        } finally {
            PrintSelectExample.sql("update t_demo_salebill set fcustomerid = ? where fid = ?", 12L, 1002L);
        }
        assertContainsAll(pages.get(0), "SO-2026-001", "C001");
        assertContainsAll(pages.get(1), "SO-2026-002");
        // The number found for bill 1001 must not carry over to bill 1002, which has no customer.
        assertFalse(pages.get(1).contains("C001"));
    }

    /** A text control of 60 x 7 mm at the left, 35 mm down, bound as given. */
    private static Text text(String id, String dataSource, String dsType, String bindField) {
        Text text = new Text();
        text.setType("Text");
        text.setId(id);
        text.setX(0);
        text.setY(35);
        text.setWidth(60);
        text.setHeight(7);
        text.setDataSource(dataSource);
        text.setDsType(dsType);
        text.setBindField(bindField);
        return text;
    }

    /** A work on the template with the given bills; the template is loaded by id when metadata is null. */
    private static PrintWork work(PrintMetadata metadata, Object... pkIds) {
        // Every work has one task on the stored template, page p1 and language zh_CN. The pk ids
        // are copied into a new ArrayList.
        PrintTask task = new PrintTask();
        task.setTplId(TPL);
        task.setMetadata(metadata);
        task.setPkIds(new ArrayList<>(Arrays.asList(pkIds)));
        PrintWork work = new PrintWork();
        work.setPageId("p1");
        work.setPrintLang("zh_CN");
        work.add(task);
        return work;
    }

    public static void assertContainsAll(String text, String... parts) {
        // Checks each part in turn, and the message quotes the whole page text for the part that
        // is missing.
        for (String part : parts) {
            assertTrue("'" + part + "' missing in:\n" + text, text.contains(part));
        }
    }
}
