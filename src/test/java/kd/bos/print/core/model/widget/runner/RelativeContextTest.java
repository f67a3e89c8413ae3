/*
 * Builds print widgets by hand and runs the page runner with a RelativeContext for a single bill,
 * to check how widgets below a growing grid move and split over pages. The widgets are an 800x400
 * page, a 600-wide data grid with a title and a detail row 50 high each, and 100x40 texts. run
 * sets up the main and entry data sources on a RuntimeModel and moves the data visitor onto the
 * bill. It then executes the page's runner and returns the output pages of the context's page pool
 * keyed by index. resetSettings clears print_relative_ver and restores page limit 5000 because
 * tests change both.
 */
package kd.bos.print.core.model.widget.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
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
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.PWText;
import kd.bos.print.core.model.widget.PrintAtPage;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGridCell;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGridColumn;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWTitleRow;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueField;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueText;
import kd.bos.print.service.dataprovider.PrintDataProvider;
import kd.bos.print.service.helper.ExportService;

/**
 * A page of height 400 with a grid at y 100 (title and detail row, 50 high each, so its design
 * bottom is 200) and a text 50 below it, run as the page compute runs a design page. Bills 601,
 * 602 and 603 have 3, 7 and 4 entry rows.
 */
public class RelativeContextTest {

    private static final String FORM = "test_prtrel";
    private static final String ENTRY = FORM + ".entryentity";

    @BeforeClass
    public static void loadBills() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostDb.init();
        EntityMetadataCache.register(JSON.parseArray("[{'id':'" + FORM + "','type':'bill','table':'t_test_prtrel',"
                + "'fields':[{'key':'billno','type':'text'}],'entries':[{'key':'entryentity',"
                + "'table':'t_test_prtrelentry','pk':'fentryid','fields':[{'key':'item','type':'text'}]}]}]"));
        JSONArray entries = new JSONArray();
        // Each pair is a bill id and its entry row count; entry ids are bill * 10 + row, so they
        // stay unique across bills.
        int[][] bills = {{601, 3}, {602, 7}, {603, 4}};
        for (int[] bill : bills) {
            for (int i = 0; i < bill[1]; i++) {
                entries.add(JSON.parseObject("{'fentryid':" + (bill[0] * 10 + i) + ",'fid':" + bill[0] + ",'fseq':" + (i + 1)
                        + ",'fitem':'item" + i + "'}"));
            }
        }
        JSONObject tables = new JSONObject();
        tables.put("t_test_prtrel", JSON.parseArray("[{'fid':601},{'fid':602},{'fid':603}]"));
        tables.put("t_test_prtrelentry", entries);
        HostDb.load(tables);
        new ExportService("zh_CN");
    }

    @After
    public void resetSettings() {
        System.clearProperty("print_relative_ver");
        ExecuteContext.get().setPageLimit(5000);
    }

    @Test
    public void aTextBelowAGrownGridKeepsItsGapBelowTheGridsLastRow() {
        PWText note = text(0, 250);
        // Bill 601 has 3 rows, so the grid grows to 50 + 3 * 50 = 200 and ends at 300. The text
        // was 50 below the design bottom 200, so it moves to 350; it ends at 390 within 400, so
        // there is one page.
        Map<Integer, PWPage> pages = run(601, page(grid(100), note));
        assertEquals(350, note.getRectangle().y);
        assertEquals(Collections.singleton(0), pages.keySet());

        note = text(0, 250);
        // Bill 602's 7 rows make the grid 400 high, past the page, so the grid continues on page
        // 1. The text lands there at y 150, and page 1 holds two children.
        pages = run(602, page(grid(100), note));
        assertEquals(150, note.getRectangle().y);
        assertEquals(1, note.getPageIndex());
        assertEquals(2, pages.get(1).getChildren().size());
    }

    @Test
    public void aTextThatWouldPassTheFooterGoesToTheNextPageBelowTheHeader() {
        PWText note = text(0, 250);
        PWPage page = page(grid(100), note);
        page.setHeaderHeight(30);
        page.setFooterHeight(50);
        // Bill 603's 4 rows end the grid at 350. The text would start at 400, past the footer line
        // at 400 - 50 = 350, so it goes alone to page 1 just below the 30 header.
        Map<Integer, PWPage> pages = run(603, page);
        assertEquals(1, note.getPageIndex());
        assertEquals(30, note.getRectangle().y);
        assertEquals(Collections.singletonList(note), pages.get(1).getChildren());
    }

    @Test
    public void versionV1TakesOnlyWidgetsOverlappingInXAsReference() {
        // At x 650 the text lies right of the grid's 0 to 600. By default it still follows the
        // grid to 350, while v1 leaves it at 250.
        PWText aside = text(650, 250);
        run(601, page(grid(100), aside));
        assertEquals(350, aside.getRectangle().y);

        System.setProperty("print_relative_ver", "v1");
        aside = text(650, 250);
        run(601, page(grid(100), aside));
        assertEquals(250, aside.getRectangle().y);
    }

    @Test
    public void aGridGoingOnToANewPageStartsBelowTheWidgetsPrintedOnEveryPage() {
        PWText banner = text(0, 0);
        // The banner is printed on every page; the grid continued on page 1 is its first child and
        // stands at y 100.
        banner.setPrintAtPage(PrintAtPage.All);
        Map<Integer, PWPage> pages = run(602, page(banner, grid(100)));
        AbstractPrintWidget continued = (AbstractPrintWidget) pages.get(1).getChildren().get(0);
        assertEquals(100, continued.getRectangle().y);
    }

    @Test
    public void aGridWhoseStackedSubGridWouldPassTheFooterGoesToTheNextPage() {
        // The grid starts at 250 with a sub grid stacked below it. Together they would pass the
        // page end, so page 0 keeps only the text and the whole grid goes to page 1.
        PWDataGrid grid = grid(250);
        PWDataGrid sub = grid(350);
        sub.setId("subgrid");
        sub.setDatasource(ENTRY + ".subentryentity");
        sub.setSubGrid(true);
        sub.setSubGridDirection(PWDataGrid.DIRECTION_BOTTOM);
        grid.setSubDataGrids(new ArrayList<>(Collections.singletonList(sub)));
        Map<Integer, PWPage> pages = run(601, page(text(0, 100), grid));
        assertEquals(Collections.singletonList("text0_100"), ids(pages.get(0)));
        assertEquals(Collections.singletonList("grid"), ids(pages.get(1)));
    }

    private static List<String> ids(PWPage page) {
        List<String> ids = new ArrayList<>();
        for (Object child : page.getChildren()) {
            ids.add(((AbstractPrintWidget) child).getId());
        }
        return ids;
    }

    @Test
    public void morePagesThanTheLimitStopThePrint() {
        // Bill 602 needs two pages but the limit is one, so the print must stop with code 2.
        ExecuteContext.get().setPageLimit(1);
        try {
            run(602, page(grid(100)));
            fail("PrintException 2 expected");
        } catch (PrintException e) {
            assertEquals("2", e.getCode());
        }
    }

    private static PWText text(int x, int y) {
        PWText text = new PWText();
        // The id records the position, e.g. text0_100, as the page checks expect it.
        text.setId("text" + x + "_" + y);
        text.setStyle(Styles.getDefaultStyle());
        text.setRectangle(new Rectangle(x, y, 100, 40));
        text.setOutputText("note");
        return text;
    }

    private static PWDataGrid grid(int y) {
        PWDataGrid grid = new PWDataGrid();
        // Every grid gets id "grid"; the height of 100 is the two 50-high rows.
        grid.setId("grid");
        grid.setDatasource(ENTRY);
        grid.setStyle(Styles.getDefaultStyle());
        grid.setRectangle(new Rectangle(0, y, 600, 100));
        PWDataGridColumn column = new PWDataGridColumn();
        column.setWidth(600);
        grid.addColumn(column);
        grid.addRow(row(new PWTitleRow(), "Item"));
        grid.addRow(row(new PWDetailRow(), "item"));
        return grid;
    }

    private static AbstractPWDataGridRow row(AbstractPWDataGridRow row, String field) {
        row.setHeight(50);
        PWDataGridCell cell = new PWDataGridCell();
        cell.setStyle(Styles.getDefaultStyle());
        cell.setRectangle(new Rectangle(0, 0, 600, 50));
        // Only the detail row binds its cell to the entry field; the title row shows the given
        // text.
        if (row instanceof PWDetailRow) {
            cell.setDatasource(ENTRY);
            cell.setBindField(field);
            cell.setCellValue(new CellValueField(field));
        } else {
            cell.setCellValue(new CellValueText(field));
        }
        row.addCell(cell);
        return row;
    }

    private static PWPage page(AbstractPrintWidget... children) {
        PWPage page = new PWPage();
        page.setStyle(Styles.getDefaultStyle());
        page.setRectangle(new Rectangle(0, 0, 800, 400));
        for (AbstractPrintWidget child : children) {
            page.addChild(child);
        }
        return page;
    }

    /** Runs the page for the bill as the page compute does; the output pages by index. */
    private static Map<Integer, PWPage> run(long billId, PWPage page) {
        MainDataSource main = new MainDataSource(FORM, DsType.MAIN, FORM);
        main.addField("id");
        PrtDataSource entry = new PrtDataSource(ENTRY, DsType.ENTRY);
        entry.addField("item");
        main.addChildDs(entry);
        RuntimeModel model = new RuntimeModel(null);
        model.setFormId(FORM);
        model.setPkIds(new ArrayList<>(Collections.singletonList(billId)));
        model.hookDataProvider(new PrintDataProvider(), Collections.singletonMap(FORM, main));
        // hasNext loads the bill, so the visitor stands on it before the runner reads data.
        model.getDataVisitor(FORM).hasNext();
        // A copy of the page with no children seeds the output pages, starting at index 0; the
        // widgets are added as the runner places them.
        PWPage emptyPage = page.copy();
        emptyPage.setChildren(new ArrayList<>());
        RelativeContext context = new RelativeContext(emptyPage, 0);
        IRunner runner = page.getRunner();
        runner.setRelativeContext(context);
        runner.execute(new ExecuteHelper(model));
        return context.getPagePool();
    }
}
