/*
 * Runs old-template print jobs end to end through the print service helper and the export service,
 * then reads the PDF, XLS and JPG output back to check texts, page counts, embedded pictures,
 * merged grid cells and group sums. A one-time setup loads host settings and the example input and
 * makes sure the template's logo file exists. Each test then builds its jobs, templates and bill
 * data providers through small helpers. Tests that run a print task make their task id unique, so
 * the task result read back holds only that test's attachments. Sheet helpers turn rows into
 * space-joined texts and resolve merged regions, so whole rows can be compared; the last test
 * drives the grid exporter directly on a hand-built grid.
 */
package com.dornemex.bos.ctrl.helper;

import static kd.bos.print.service.BosPrintServiceTest.assertContainsAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.impl.R1PDataGrid_W2V;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.AbstractPWDataGridRow;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDataGrid;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDataGridCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDataGridColumn;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDetailRow;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWGroupRow;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

import host.HostRunner;
import kd.bos.form.plugin.print.PrintSelectExample;
import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.print.PrintJob;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.print.dataprovider.AbstractPrintDataProvider;
import kd.bos.servicehelper.print.dataprovider.PrintDataProviderFactory;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * The old engine's jobs on examples/old-print.json: bills 5001 (entry groups "", A, A) and 5002
 * (X, Y, Y) of demo_oldbill, the old-format templates tpl_old1 (header, logo, grid merging the
 * group column and summing the amount column, plug-in test.OldPrintTestPlugin) and tpl_old2.
 */
public class ExportServiceTest {

    /**
     * DataFormatter gives each cell the text it would display, so numeric cells such as 5.00
     * compare as strings; one shared instance serves every sheet helper.
     */
    private static final DataFormatter FORMATTER = new DataFormatter();

    @BeforeClass
    public static void loadExampleInput() throws Exception {
        // Settings come first, then the example input, once for the whole class, so every test
        // reads the same bills and templates.
        HostRunner.loadSettings("host.properties");
        HostRunner.loadInput("examples/old-print.json");
        // the picture the template names: a 1x1 PNG when the host holds none
        File logo = new File("/tmp/oldprint/logo.png");
        // The placeholder is written only when no file is there, so a picture the host already
        // holds is kept; mkdirs creates the folder first, since the file cannot be written into a
        // missing directory.
        if (!logo.isFile()) {
            logo.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", logo);
        }
    }

    @Test
    public void oldTemplatePrintsEachBillWithCaptionsPlugInAndLicenceWatermark() throws Exception {
        // nanoTime keeps the id distinct between runs, so getPrtResult returns only this print's
        // attachments.
        String taskId = "old-print-" + System.nanoTime();
        // One job covers both bills of job(), printed to a single PDF that the assertions below
        // expect to hold one page per bill.
        PrintServiceHelper.doPrint(taskId, "pdf", Collections.singletonList(job("tpl_old1")));

        PrtTaskResult.Attach file = PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().get(0);
        assertEquals("A", file.getSource());
        assertEquals("销售出库单.pdf", file.getFileName());
        List<String> pages = PrintSelectExample.pageTexts(file.getFilePath());
        // Two bills, one page each: a third page would mean a bill overflowed its page or printed
        // twice.
        assertEquals(2, pages.size());
        // combo values print as captions; the template's Java plug-in rewrites the remark
        assertContainsAll(pages.get(0), "XS-OLD-001", "华南五金有限公司", "已审核", "插件改写:加急", "未授权");
        assertContainsAll(pages.get(1), "XS-OLD-002", "Blue River Ltd", "已提交", "插件改写:普通", "未授权");
        assertFalse(pages.get(0).contains("XS-OLD-002"));
        // the logo picture
        PdfReader reader = new PdfReader(stored(file.getFilePath()));
        boolean image = false;
        // Object 0 of a PDF cross-reference table is the head of the free list, so the scan starts
        // at 1.
        for (int i = 1; i < reader.getXrefSize(); i++) {
            PdfObject object = reader.getPdfObject(i);
            // instanceof is false for null, so entries without an object are skipped; an image is
            // a stream whose /Subtype is /Image.
            image |= object instanceof PRStream && PdfName.IMAGE.equals(((PRStream) object).getAsName(PdfName.SUBTYPE));
        }
        assertTrue("no picture", image);
    }

    @Test
    public void severalTemplatesGoIntoOnePdfAndOneXlsWithoutMargins() throws Exception {
        String taskId = "old-cross-" + System.nanoTime();
        // Two jobs over the same two bills give four pages in one PDF: tpl_old1 for bills 5001 and
        // 5002 on pages 0 and 1, then tpl_old2 on pages 2 and 3, so page 3 is tpl_old2 for bill
        // 5002.
        PrintServiceHelper.doPrint(taskId, "pdf", Arrays.asList(job("tpl_old1"), job("tpl_old2")));

        List<String> pages = PrintSelectExample.pageTexts(PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().get(0)
                .getFilePath());
        assertEquals(4, pages.size());
        assertContainsAll(pages.get(0), "销售出库单（旧模板）", "XS-OLD-001");
        assertContainsAll(pages.get(3), "送货单", "XS-OLD-002", "Blue River Ltd");

        ExportService service = new ExportService();
        // The removemargin flag is what the A1 title check below depends on; without it the first
        // title would sit lower and further right.
        service.setPara(new HashMap<>(Collections.singletonMap("removemargin", Boolean.TRUE)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Template i goes with provider i here, first for bill 5001 and second for 5002; true
        // means the workbook was written to out, and both templates are expected on its first
        // sheet.
        assertTrue(service.exportXls(Arrays.asList(template("tpl_old1"), template("tpl_old2")),
                Arrays.asList(provider(5001L), provider(5002L)), out));
        Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
        // no left and top margin: the first title is in the first cell
        assertEquals("销售出库单（旧模板）", FORMATTER.formatCellValue(sheet.getRow(0).getCell(0)));
        // The second template's bill-number line may be on any row; the full row list is the
        // failure message, so a miss shows what the sheet held.
        assertTrue(rowTexts(sheet).toString(), rowTexts(sheet).contains("单号： XS-OLD-002"));
    }

    @Test
    public void pdfAndXlsOfANumberedTaskReadBackWithTheirFileTypes() throws Exception {
        // A numeric id from the result table's id generator, unlike the string ids above; both
        // prints reuse it, so their attachments gather under one task.
        String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
        PrintServiceHelper.doPrint(taskId, "pdf", Collections.singletonList(job("tpl_old2")));
        PrintServiceHelper.doPrint(taskId, "xls", Collections.singletonList(job("tpl_old2")));

        List<String> types = new ArrayList<>();
        for (PrtTaskResult.Attach file : PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach()) {
            types.add(file.getFileType());
        }
        // Attachments come back in print order, pdf before xls, each tagged with the format it was
        // printed in.
        assertEquals(Arrays.asList("pdf", "xls"), types);
    }

    @Test
    public void jpgPreviewHasOnePagePerBill() {
        // One provider with two bill ids yields one image per bill, two images in all.
        List<BufferedImage> images = new ExportService().exportJpg(template("tpl_old1"), provider(5001L, 5002L));

        assertEquals(2, images.size());
        BufferedImage page = images.get(0);
        // A4 portrait
        assertEquals(297.0 / 210.0, (double) page.getHeight() / page.getWidth(), 0.01);
        // Counts pixels whose low byte, the blue channel, is under 128; i walks the page row by
        // row, so with a width of 794, i = 800 is x = 6, y = 1.
        int dark = 0;
        for (int i = 0; i < page.getWidth() * page.getHeight(); i++) {
            dark += (page.getRGB(i % page.getWidth(), i / page.getWidth()) & 0xff) < 128 ? 1 : 0;
        }
        // More than 1000 dark pixels shows that text or lines were drawn, not just a white sheet.
        assertTrue("blank page", dark > 1000);
    }

    @Test
    public void scriptPlugInRewritesItsElement() throws Exception {
        Map<String, Object> script = new HashMap<>();
        // A script plug-in entry is a map with a type and a class name; the proxy is built from
        // this one-entry list.
        script.put("type", 1);
        script.put("className", "demo_oldprint_ks");
        PrintServicePluginProxy proxy = new PrintServicePluginProxy(Collections.singletonList(script));
        AbstractPrintDataProvider provider = provider(5001L);
        // The provider carries the proxy, so the export calls the script while it fills tpl_old2
        // for bill 5001.
        provider.setPluginProxy(proxy);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new ExportService().exportPdf(template("tpl_old2"), provider, out);
        } finally {
            // destory sits in finally, so the proxy is released even when the export throws.
            proxy.destory();
        }
        // The script writes a prefixed bill number into its element, so XS-OLD-001 must show as
        // KS-XS-OLD-001.
        assertContainsAll(PrintSelectExample.pageTexts(out.toByteArray()).get(0), "KS-XS-OLD-001");
    }

    @Test
    public void gridMergesEqualGroupCellsAndSumsEachMergedAmountOnce() throws Exception {
        // The workbook goes to the common temp-file cache, and the returned URL is the key the
        // sheet is read back by.
        String url = PrintServiceHelper.createXlsUrl(Collections.singletonList(job("tpl_old1")));

        Sheet sheet;
        // The stream is closed only after WorkbookFactory has read the whole workbook.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            sheet = WorkbookFactory.create(in).getSheetAt(0);
        }
        List<String> rows = rowTexts(sheet);
        // bill 5001: the blank group of the first row is not merged; A, A is one cell with 2.00 + 3.00
        int a = rows.indexOf("A 螺母 20 5.00");
        assertTrue(rows.toString(), a > 0);
        // Rows a-1 to a+2: the blank-group line with its own 1.00, the merged line, the second A
        // line showing only item and quantity 30 because its group and amount cells are covered,
        // then the total: 10 + 20 + 30 = 60 and 1.00 + 5.00 = 6.00.
        assertEquals(Arrays.asList("螺栓 10 1.00", "A 螺母 20 5.00", "垫圈 30", "合计 60 6.00"), rows.subList(a - 1, a + 3));
        // Group and amount cells of row a both merge down to a + 1, while the blank group cell of
        // row a-1 stays alone; bill 5002 below follows the same rule, with Y, Y summed to 5.00 +
        // 6.00 = 11.00 and a total of 4.00 + 11.00 = 15.00.
        int group = column(sheet.getRow(a), "A");
        assertEquals(a + 1, mergedTo(sheet, a, group));
        assertEquals(a + 1, mergedTo(sheet, a, column(sheet.getRow(a), "5.00")));
        assertEquals(a - 1, mergedTo(sheet, a - 1, group));
        // bill 5002: X, then Y, Y merged with 5.00 + 6.00
        assertEquals(Arrays.asList("X 支架 1 4.00", "Y 弹簧 2 11.00", "卡扣 3", "合计 6 15.00"),
                rows.subList(rows.indexOf("X 支架 1 4.00"), rows.indexOf("X 支架 1 4.00") + 4));
    }

    @Test
    public void gridStillMergesTheGroupsAfterABlankCellFollowedByAGroupRow() {
        // group column merging its equal cells and summing the amount column: "" 1.00, group row, A 2.00, A 3.00
        PWDataGrid grid = new PWDataGrid();
        grid.getOutputColumns().add(gridColumn("group", true, "amount"));
        grid.getOutputColumns().add(gridColumn("amount", false));
        grid.getOutputRows().add(gridRow(new PWDetailRow(), "", "1.00"));
        grid.getOutputRows().add(gridRow(new PWGroupRow(), "小计", ""));
        grid.getOutputRows().add(gridRow(new PWDetailRow(), "A", "2.00"));
        grid.getOutputRows().add(gridRow(new PWDetailRow(), "A", "3.00"));
        R1PDataGrid_W2V exporter = new R1PDataGrid_W2V();
        exporter.setNode(grid);
        // exporting() runs the merge pass over the grid's output rows, changing their cells in
        // place.
        exporter.exporting();

        // Row 3, the second A, is hidden inside row 2's merge, so neither the blank cell in row 0
        // nor the group row between them stops the run.
        assertTrue("second A not merged", grid.getOutputRow(3).getCell(0).isHide());
        // The merged amount becomes 2.00 + 3.00 = 5.00 and is stored as the cell's original value.
        assertEquals("5.00", grid.getOutputRow(2).getCell(1).getOriValue());
    }

    private static PWDataGridColumn gridColumn(String id, boolean merge, String... sumColumns) {
        PWDataGridColumn column = new PWDataGridColumn();
        column.setId(id);
        // Width 300 matches the cell rectangles built by gridRow.
        column.setWidth(300);
        column.setPrintable(true);
        column.setMergeDetailCol(merge);
        // Keys listed on a merging column name the columns whose values are summed across each
        // merged run.
        column.getSumColKeys().addAll(Arrays.asList(sumColumns));
        return column;
    }

    private static AbstractPWDataGridRow gridRow(AbstractPWDataGridRow row, String... texts) {
        // Height 60 matches the cell rectangles below.
        row.setHeight(60);
        // One cell per text in column order; original value and output text are set alike, so
        // equal-cell comparison and printed text agree.
        for (String text : texts) {
            PWDataGridCell cell = new PWDataGridCell();
            cell.setRectangle(new Rectangle(300, 60));
            cell.setOriValue(text);
            cell.setOutputText(text);
            row.getCells().add(cell);
        }
        return row;
    }

    /** The last row of the merged region holding the cell (its own row when not merged). */
    private static int mergedTo(Sheet sheet, int row, int column) {
        // Returns the last row of the first region containing the cell; a cell in no region gives
        // back its own row.
        for (CellRangeAddress range : sheet.getMergedRegions()) {
            if (range.isInRange(row, column)) {
                return range.getLastRow();
            }
        }
        return row;
    }

    private static int column(Row row, String text) {
        for (Cell cell : row) {
            if (text.equals(FORMATTER.formatCellValue(cell))) {
                return cell.getColumnIndex();
            }
        }
        // Failing with the text and row number gives a clear message where an index of -1 would
        // fail later and unclearly.
        throw new AssertionError(text + " not in row " + row.getRowNum());
    }

    /** Each row's non-empty cell texts joined with a space. */
    private static List<String> rowTexts(Sheet sheet) {
        List<String> rows = new ArrayList<>();
        // getRow is null for rows never created; such rows still add an empty string, so each list
        // index equals its sheet row number, which the indexOf lookups fed to mergedTo depend on.
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            List<String> texts = new ArrayList<>();
            for (Cell cell : sheet.getRow(r) == null ? Collections.<Cell>emptyList() : sheet.getRow(r)) {
                String text = FORMATTER.formatCellValue(cell);
                if (!text.isEmpty()) {
                    texts.add(text);
                }
            }
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    private static PrintJob job(String tplId) {
        // Page id p1 matches the providers' page id; bills 5001 and 5002 are wrapped in an
        // ArrayList, so the job holds a resizable list instead of a fixed-size one.
        PrintJob job = new PrintJob("p1", "demo_oldbill");
        job.setTemplateId(tplId);
        job.setBillIds(new ArrayList<>(Arrays.asList(5001L, 5002L)));
        return job;
    }

    private static PrintMetadata template(String tplId) {
        // The template's runtime metadata is read under the Form category and cast to the print
        // metadata type.
        return (PrintMetadata) MetadataDao.readRuntimeMeta(tplId, MetaCategory.Form);
    }

    /** A bill data provider as the print task builds it. */
    private static AbstractPrintDataProvider provider(Object... pkIds) {
        // The factory's BILL kind gives the bill data provider, and the entity type, page id and
        // bill ids are set just as a print task sets them.
        AbstractPrintDataProvider provider = PrintDataProviderFactory.createProvider(PrintDataProviderFactory.BILL);
        provider.setMainEntityType(EntityMetadataCache.getDataEntityType("demo_oldbill"));
        provider.setPageId("p1");
        provider.setPkIds(new ArrayList<>(Arrays.asList(pkIds)));
        return provider;
    }

    private static byte[] stored(String filePath) throws Exception {
        // Reads the whole stored file into memory and closes the stream afterwards.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(filePath)) {
            return IOUtils.toByteArray(in);
        }
    }
}
