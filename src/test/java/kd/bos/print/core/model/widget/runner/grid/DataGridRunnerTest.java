/*
 * Lays out a one-bill data grid through the page runner and checks the output rows page by page.
 * loadBill registers the form and loads one bill with seven entry rows, once for the class. Each
 * test builds a grid template with grid and row, may set flags on the template or its rows, and
 * hands it to run. run binds bill 501, runs the page's runner into a RelativeContext and returns
 * that context's page pool. texts and gridOf read the grid back from each output page as one
 * string per output row. Most tests use a 400 high page, rows 50 high and a grid at y 100, so page
 * breaks can be counted by hand.
 */
package kd.bos.print.core.model.widget.runner.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostDb;
import host.HostRunner;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.execute.RuntimeModel;
import kd.bos.print.core.execute.helper.ExecuteHelper;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGridCell;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGridColumn;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWGroupRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWStatRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWTitleRow;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueField;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueStat;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueText;
import kd.bos.print.core.model.widget.runner.IRunner;
import kd.bos.print.core.model.widget.runner.RelativeContext;
import kd.bos.print.core.plugin.IPrintPlugin;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.service.dataprovider.PrintDataProvider;
import kd.bos.print.service.helper.ExportService;

/**
 * A data grid of one bill (7 entry rows, group A B A C B A C, qty 1..7) laid out on a page of
 * height 400 the way the page compute runs it: page runner, data grid runner, inner runner.
 * Rows are 50 high, the grid starts at y 100, so 6 rows fit on the first page.
 */
public class DataGridRunnerTest {

    /**
     * Form id, also used as the main data source key in run; ENTRY is the entry data source key
     * that the grid and every bound cell use.
     */
    private static final String FORM = "test_prtgrid";
    private static final String ENTRY = FORM + ".entryentity";

    /**
     * Runs once for the class: settings, then the database, then metadata for the form and its one
     * entry of three fields, and only then the rows for the tables that metadata names.
     */
    @BeforeClass
    public static void loadBill() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostDb.init();
        EntityMetadataCache.register(JSON.parseArray("[{'id':'" + FORM + "','type':'bill','table':'t_test_prtgrid',"
                + "'fields':[{'key':'billno','type':'text'}],"
                + "'entries':[{'key':'entryentity','table':'t_test_prtgridentry','pk':'fentryid','fields':["
                + "{'key':'item','type':'text'},{'key':'grp','type':'text'},{'key':'qty','type':'decimal'}]}]}]"));
        JSONArray entries = new JSONArray();
        // Group value by entry index: A for 0, 2 and 5, B for 1 and 4, C for 3 and 6. qty is the
        // index plus 1, so A sums to 1+3+6=10, B to 2+5=7, C to 4+7=11, and all rows to 28.
        String groups = "ABACBAC";
        for (int i = 0; i < 7; i++) {
            // Entry ids 5010 to 5016 all point at bill id 501, and fseq runs 1 to 7 in loop order.
            entries.add(JSON.parseObject("{'fentryid':" + (5010 + i) + ",'fid':501,'fseq':" + (i + 1) + ",'fitem':'item" + i
                    + "','fgrp':'" + groups.charAt(i) + "','fqty':" + (i + 1) + "}"));
        }
        JSONObject tables = new JSONObject();
        tables.put("t_test_prtgrid", JSON.parseArray("[{'fid':501,'fbillno':'B501'}]"));
        tables.put("t_test_prtgridentry", entries);
        HostDb.load(tables);
        // The instance is not kept, so only what its constructor does with zh_CN takes effect.
        new ExportService("zh_CN");
    }

    /**
     * Page 1 holds the title plus five details: 100 + 6 × 50 = 400 fills it exactly. The last two
     * details and the total go to page 2, where the grid starts at y 0 instead of its template y.
     * The row number cell keeps counting across the break.
     */
    @Test
    public void normalGridBreaksThePageAndTotalsOnTheLastPage() {
        Map<Integer, PWPage> pages = run(400, grid(100, row(new PWTitleRow(), "No", "Item", "Qty"),
                row(new PWDetailRow(), "=getRowNumber()", "#item", "#qty"), row(new PWStatRow(), "", "Total", "#qty:1")));
        assertEquals(Arrays.asList("No|Item|Qty", "1|item0|1", "2|item1|2", "3|item2|3", "4|item3|4", "5|item4|5"),
                texts(pages.get(0)));
        assertEquals(Arrays.asList("6|item5|6", "7|item6|7", "|Total|28"), texts(pages.get(1)));
        assertEquals(0, gridOf(pages.get(1)).getRectangle().y);
    }

    /**
     * Groups appear in order of first value (A at index 0, B at 1, C at 3), not in entry order,
     * and each is closed by its Subtotal (10, 7, 11). Total prints once with 28. All 15 rows take
     * 100 + 15 × 50 = 850, which fits the 1000 page.
     */
    @Test
    public void groupGridPrintsAHeaderAndATotalPerGroupInOrderOfFirstValue() {
        Map<Integer, PWPage> pages = run(1000, groupGrid(false));
        assertEquals(Arrays.asList("Item|Qty", "A|", "item0|1", "item2|3", "item5|6", "Subtotal|10", "B|", "item1|2",
                "item4|5", "Subtotal|7", "C|", "item3|4", "item6|7", "Subtotal|11", "Total|28"), texts(pages.get(0)));
    }

    /**
     * With the divide flag, each group after the first starts a new page even though everything
     * would fit in 1000. On those pages the grid keeps its template y of 100, unlike the overflow
     * break in the first test, which starts at y 0. The title prints only on page 1, and the Total
     * follows the last group.
     */
    @Test
    public void groupGridDividingPagesStartsEachGroupOnANewPageAtTheGridsY() {
        Map<Integer, PWPage> pages = run(1000, groupGrid(true));
        assertEquals(Arrays.asList("Item|Qty", "A|", "item0|1", "item2|3", "item5|6", "Subtotal|10"), texts(pages.get(0)));
        assertEquals(Arrays.asList("B|", "item1|2", "item4|5", "Subtotal|7"), texts(pages.get(1)));
        assertEquals(Arrays.asList("C|", "item3|4", "item6|7", "Subtotal|11", "Total|28"), texts(pages.get(2)));
        assertEquals(100, gridOf(pages.get(2)).getRectangle().y);
    }

    /**
     * Rows of one group fold into that group's first row. The group value shows once, and qty
     * shows the group sum in the first row and blanks below it.
     */
    @Test
    public void mergeSummaryGridFoldsEachGroupIntoItsFirstRowAndMergesTheGroupCell() {
        Map<Integer, PWPage> pages = run(1000, grid(100, row(new PWTitleRow(), "Grp", "Item", "Qty"), mergeDetail(),
                row(new PWStatRow(), "", "Total", "#qty:1")));
        assertEquals(Arrays.asList("Grp|Item|Qty", "A|item0|10", "|item2|", "|item5|", "B|item1|7", "|item4|",
                "C|item3|11", "|item6|", "|Total|28"), texts(pages.get(0)));
        PWDataGrid out = gridOf(pages.get(0));
        // A's merged grp cell spans its three rows, 3 × 50 = 150. Output row 4 is B's first row,
        // and its qty cell spans B's two rows, 2 × 50 = 100.
        assertEquals(150, out.getOutputRow(1).getCell(0).getRectangle().height);
        assertEquals(100, out.getOutputRow(4).getCell(2).getRectangle().height);
    }

    /**
     * The subtotal repeated on each page sums the folded qty values printed on that page. Page 1
     * shows A's 10 and B's 7, so 17, in 100 + 6 × 50 = 400. B's second row spills onto page 2 with
     * a blank qty, so page 2 subtotals only C's 11.
     */
    @Test
    public void mergeSummaryWithAStatRowEveryPageSubtotalsTheFoldedRowsOfEachPage() {
        AbstractPWDataGridRow subtotal = row(new PWStatRow(), "", "Subtotal", "#qty:1");
        subtotal.setDisplayEveryPage(true);
        Map<Integer, PWPage> pages = run(400, grid(100, row(new PWTitleRow(), "Grp", "Item", "Qty"), mergeDetail(), subtotal,
                row(new PWStatRow(), "", "Total", "#qty:1")));
        assertEquals(Arrays.asList("Grp|Item|Qty", "A|item0|10", "|item2|", "|item5|", "B|item1|7", "|Subtotal|17"),
                texts(pages.get(0)));
        assertEquals(Arrays.asList("|item4|", "C|item3|11", "|item6|", "|Subtotal|11", "|Total|28"), texts(pages.get(1)));
    }

    /**
     * Three detail rows per page. Page 1 gets the title plus three, and page 2 three details with
     * no title, since nothing repeats the title. Page 3 gets the last detail, two blank rows to
     * reach three, and then the total.
     */
    @Test
    public void fixedRowGridPadsTheLastPageWithBlankRows() {
        PWDataGrid grid = grid(100, row(new PWTitleRow(), "Item", "Qty"), row(new PWDetailRow(), "#item", "#qty"),
                row(new PWStatRow(), "Total", "#qty:1"));
        grid.setFixedRowAtPage(true);
        grid.setFixedRowCount(3);
        Map<Integer, PWPage> pages = run(400, grid);
        assertEquals(Arrays.asList("Item|Qty", "item0|1", "item1|2", "item2|3"), texts(pages.get(0)));
        assertEquals(Arrays.asList("item3|4", "item4|5", "item5|6"), texts(pages.get(1)));
        assertEquals(Arrays.asList("item6|7", "|", "|", "Total|28"), texts(pages.get(2)));
    }

    /**
     * At y 300 only 100 of the 400 page remains, less than the title plus three fixed rows need (4
     * × 50 = 200), so the run throws code 0.
     */
    @Test
    public void fixedRowGridRefusesARowThatDoesNotFit() {
        PWDataGrid grid = grid(300, row(new PWTitleRow(), "Item", "Qty"), row(new PWDetailRow(), "#item", "#qty"));
        grid.setFixedRowAtPage(true);
        grid.setFixedRowCount(3);
        assertPrintException("0", 400, grid);

        // on a later page the grid keeps its y, so the space left is the page below it
        AbstractPWDataGridRow title = row(new PWTitleRow(), "Item", "Qty");
        title.setDisplayEveryPage(true);
        // Each page has 200 left below y 200. The last page would need the repeated title, one
        // detail, two padding rows and the total, 5 × 50 = 250, so this also throws code 0.
        PWDataGrid low = grid(200, title, row(new PWDetailRow(), "#item", "#qty"), row(new PWStatRow(), "Total", "#qty:1"));
        low.setFixedRowAtPage(true);
        low.setFixedRowCount(3);
        assertPrintException("0", 400, low);
    }

    /**
     * Page subtotals are 1+2+3+4 = 10 on page 1 and 5+6+7 = 18 on page 2. The Total of 28 prints
     * once, after the last subtotal. Page 1 holds the title, four details and the subtotal: 100 +
     * 6 × 50 = 400.
     */
    @Test
    public void statRowEveryPagePrintsThePageSubtotalOnEachPage() {
        AbstractPWDataGridRow title = row(new PWTitleRow(), "Item", "Qty");
        title.setDisplayEveryPage(true);
        AbstractPWDataGridRow subtotal = row(new PWStatRow(), "Subtotal", "#qty:1");
        subtotal.setDisplayEveryPage(true);
        Map<Integer, PWPage> pages = run(400, grid(100, title, row(new PWDetailRow(), "#item", "#qty"), subtotal,
                row(new PWStatRow(), "Total", "#qty:1")));
        assertEquals(Arrays.asList("Item|Qty", "item0|1", "item1|2", "item2|3", "item3|4", "Subtotal|10"),
                texts(pages.get(0)));
        assertEquals(Arrays.asList("Item|Qty", "item4|5", "item5|6", "item6|7", "Subtotal|18", "Total|28"),
                texts(pages.get(1)));
    }

    /**
     * The grid-level flag repeats the title just as the row flag does. Page 1 gets the title and
     * five details (400), and page 2 the title and the last two details.
     */
    @Test
    public void titleRowEveryPageRepeatsTheTitlesAndRefusesTitlesThatFillThePage() {
        PWDataGrid grid = grid(100, row(new PWTitleRow(), "Item", "Qty"), row(new PWDetailRow(), "#item", "#qty"));
        grid.setTitleRowEveryPage(true);
        Map<Integer, PWPage> pages = run(400, grid);
        assertEquals(Arrays.asList("Item|Qty", "item0|1", "item1|2", "item2|3", "item3|4", "item4|5"), texts(pages.get(0)));
        assertEquals(Arrays.asList("Item|Qty", "item5|6", "item6|7"), texts(pages.get(1)));

        // Two title rows at y 0 fill the whole 100 page, leaving no room for a detail, so the run
        // throws code 0.
        PWDataGrid tall = grid(0, row(new PWTitleRow(), "Item", "Qty"), row(new PWTitleRow(), "a", "b"),
                row(new PWDetailRow(), "#item", "#qty"));
        tall.setTitleRowEveryPage(true);
        assertPrintException("0", 100, tall);
    }

    /**
     * A 300 character title with adjustHeight is taller than the space left. The grid at y 250
     * leaves 150 on page 1, so the first output row is cut to 150 and its text goes on over the
     * following pages. The loop rebuilds the text from the first cell of every non-detail row on
     * all pages, and that must give back the whole string with no character lost or repeated. The
     * detail rows must all follow, in order.
     */
    @Test
    public void aRowTallerThanTheSpaceLeftIsCutByCharactersAndGoesOnOnTheNextPages() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            text.append("abcdefghij");
        }
        AbstractPWDataGridRow title = row(new PWTitleRow(), text.toString(), "x");
        title.setAdjustHeight(true);
        Map<Integer, PWPage> pages = run(400, grid(250, title, row(new PWDetailRow(), "#item", "#qty")));
        StringBuilder printed = new StringBuilder();
        List<String> details = new ArrayList<>();
        for (PWPage page : pages.values()) {
            for (String row : texts(page)) {
                if (row.startsWith("item")) {
                    details.add(row);
                } else {
                    printed.append(row.substring(0, row.indexOf('|')));
                }
            }
        }
        assertEquals(text.toString(), printed.toString());
        assertEquals(150, gridOf(pages.get(0)).getOutputRow(0).getHeight());
        assertEquals(Arrays.asList("item0|1", "item1|2", "item2|3", "item3|4", "item4|5", "item5|6", "item6|7"), details);
    }

    /**
     * With no data source, each template row prints once with its literal text.
     */
    @Test
    public void titleRowEveryPageWithoutADataSourcePrintsEveryTemplateRow() {
        PWDataGrid grid = grid(100, row(new PWTitleRow(), "Item", "Qty"), row(new PWDetailRow(), "a", "1"),
                row(new PWStatRow(), "Total", "1"));
        grid.setDatasource(null);
        grid.setTitleRowEveryPage(true);
        assertEquals(Arrays.asList("Item|Qty", "a|1", "Total|1"), texts(run(400, grid).get(0)));
    }

    /** A print plug-in that appends a row "End" to the grid before it is output. */
    public static class AddEndRowPlugin implements IPrintPlugin {
        @Override
        public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
            ((BeforeOutputGridEvent) evt).addRow(50).get(0).setCellValue("End");
        }
    }

    /**
     * The plug-in row comes after the last detail on the last page, so page 2 shows the repeated
     * title, the last two details and then End.
     */
    @Test
    public void aRowAPluginAddsBelowTheDetailRowPrintsAfterTheData() {
        PWDataGrid grid = grid(100, row(new PWTitleRow(), "Item", "Qty"), row(new PWDetailRow(), "#item", "#qty"));
        grid.setTitleRowEveryPage(true);
        // The proxy sits on the thread's ExecuteContext, so finally removes it to keep the other
        // tests in the class free of the plug-in.
        ExecuteContext.get().setPluginProxy(new PrintPluginProxy(Collections.singletonList(
                Collections.singletonMap("className", AddEndRowPlugin.class.getName()))));
        try {
            Map<Integer, PWPage> pages = run(400, grid);
            assertEquals(Arrays.asList("Item|Qty", "item5|6", "item6|7", "End|"), texts(pages.get(1)));
        } finally {
            ExecuteContext.get().setPluginProxy(null);
        }
    }

    // ------------------------------------------------------------------ template and run

    private static PWDataGrid groupGrid(boolean dividePage) {
        // Group row: the first cell shows the group value, grouped by field grp. The flag decides
        // whether each new group value starts a new page.
        PWGroupRow group = row(new PWGroupRow(), "#grp", "");
        group.getGroupDesc().setGroupField("grp");
        group.getGroupDesc().setDividePageWhenDifferent(dividePage);
        // Subtotal and Total differ only in the statistic number given to CellValueStat (18 and
        // 1). The tests show the first printing per group and the second once at the end.
        return grid(100, row(new PWTitleRow(), "Item", "Qty"), group, row(new PWDetailRow(), "#item", "#qty"),
                row(new PWStatRow(), "Subtotal", "#qty:18"), row(new PWStatRow(), "Total", "#qty:1"));
    }

    private static PWDetailRow mergeDetail() {
        // Rows with equal grp fold into one, and qty is the field summed into the first row of
        // each group.
        PWDetailRow detail = row(new PWDetailRow(), "#grp", "#item", "#qty");
        detail.setMergeByField("grp");
        detail.getMergeSummaryField().add("qty");
        return detail;
    }

    /**
     * Builds the grid template at x 0 and the given y, with 50 of height per template row. rows
     * must not be empty, and each row should have as many cells as the first, because that count
     * sets the number of 200-wide columns.
     */
    private static PWDataGrid grid(int y, AbstractPWDataGridRow... rows) {
        PWDataGrid grid = new PWDataGrid();
        grid.setId("grid1");
        grid.setDatasource(ENTRY);
        grid.setStyle(Styles.getDefaultStyle());
        int columns = rows[0].getCellCount();
        grid.setRectangle(new Rectangle(0, y, 200 * columns, 50 * rows.length));
        for (int c = 0; c < columns; c++) {
            PWDataGridColumn column = new PWDataGridColumn();
            column.setWidth(200);
            grid.addColumn(column);
        }
        for (AbstractPWDataGridRow row : rows) {
            grid.addRow(row);
        }
        return grid;
    }

    /** Cells: "#field" a field, "#field:n" statistic n, "=getRowNumber()" the row number, else text. */
    private static <R extends AbstractPWDataGridRow> R row(R row, String... cells) {
        // Every row is 50 high; all the page-break arithmetic in these tests rests on this.
        row.setHeight(50);
        for (String spec : cells) {
            PWDataGridCell cell = new PWDataGridCell();
            cell.setStyle(Styles.getDefaultStyle());
            cell.setRectangle(new Rectangle(0, 0, 200, 50));
            // Every cell uses text format Number, plain text cells included.
            cell.setTextFormat("Number");
            if (spec.startsWith("#")) {
                // '#qty:1' splits into field qty and statistic 1, while '#item' has no colon and
                // gives a plain field value. A non-numeric part after the colon makes parseInt
                // throw.
                String[] f = spec.substring(1).split(":");
                cell.setDatasource(ENTRY);
                cell.setBindField(f[0]);
                cell.setCellValue(f.length > 1 ? new CellValueStat(f[0], Integer.parseInt(f[1])) : new CellValueField(f[0]));
            } else if (spec.startsWith("=")) {
                // A row number cell is bound to the system data source key, with the whole spec as
                // its field.
                cell.setDatasource("$DsKey=[System]");
                cell.setBindField(spec);
                cell.setCellValue(new CellValueField(spec));
            } else {
                cell.setCellValue(new CellValueText(spec));
            }
            row.addCell(cell);
        }
        return row;
    }

    /** Runs the page holding the grid for bill 501 as the page compute does; the output pages by index. */
    private static Map<Integer, PWPage> run(int pageHeight, PWDataGrid grid) {
        // A main source for the form with field id, and a child entry source with the three fields
        // the cells bind.
        MainDataSource main = new MainDataSource(FORM, DsType.MAIN, FORM);
        main.addField("id");
        PrtDataSource entry = new PrtDataSource(ENTRY, DsType.ENTRY);
        entry.addField("item");
        entry.addField("grp");
        entry.addField("qty");
        main.addChildDs(entry);
        // The model prints bill 501 only. hasNext() is called once, with its result ignored,
        // before any runner starts.
        RuntimeModel model = new RuntimeModel(null);
        model.setFormId(FORM);
        model.setPkIds(new ArrayList<>(Collections.singletonList(501L)));
        model.hookDataProvider(new PrintDataProvider(), Collections.singletonMap(FORM, main));
        model.getDataVisitor(FORM).hasNext();

        // 600 wide, enough for grids of up to three 200-wide columns.
        PWPage page = new PWPage();
        page.setStyle(Styles.getDefaultStyle());
        page.setRectangle(new Rectangle(0, 0, 600, pageHeight));
        page.addChild(grid);
        // The copy without children is the blank page the context starts from at index 0. Output
        // pages collect in its pool, and the template page itself is only run, never returned.
        PWPage emptyPage = page.copy();
        emptyPage.setChildren(new ArrayList<>());
        RelativeContext context = new RelativeContext(emptyPage, 0);
        IRunner runner = page.getRunner();
        runner.setRelativeContext(context);
        runner.execute(new ExecuteHelper(model));
        return context.getPagePool();
    }

    private static void assertPrintException(String code, int pageHeight, PWDataGrid grid) {
        // fail throws AssertionError, not PrintException, so a run that succeeds is not caught
        // here and the test fails.
        try {
            run(pageHeight, grid);
            fail("PrintException " + code + " expected");
        } catch (PrintException e) {
            assertEquals(code, e.getCode());
        }
    }

    private static PWDataGrid gridOf(PWPage page) {
        // The grid is the only child put on the page; a page without children would throw here.
        return (PWDataGrid) page.getChildren().get(0);
    }

    /** The output rows of the page's grid, each as its cell texts joined by "|". */
    private static List<String> texts(PWPage page) {
        List<String> rows = new ArrayList<>();
        for (AbstractPWDataGridRow row : gridOf(page).getOutputRows()) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < row.getCellCount(); i++) {
                PWDataGridCell cell = row.getCell(i);
                // Missing cells and cells without output text join as empty strings, so a group
                // row reads 'A|' and a padding row reads '|'.
                text.append(i == 0 ? "" : "|").append(cell == null || cell.getOutputText() == null ? "" : cell.getOutputText());
            }
            rows.add(text.toString());
        }
        return rows;
    }
}
