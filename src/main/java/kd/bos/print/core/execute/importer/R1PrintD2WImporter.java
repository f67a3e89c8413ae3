/*
 * Turns a design page and the design objects on it into newly built print widgets.
 * translate(IR1Page) builds the page and passes each child to translate(AbstractR1PrintObject),
 * which picks a builder by the object's type. Bands and grid cells call that method again for
 * their own children and mark those children to print inside their container. copyBase, copyBind
 * and copyText copy the shared settings. fillGrid builds the columns, merge blocks, rows and cells
 * for both data grids and layout grids, and fillCell picks each cell's value. Apart from the
 * logger, no state is kept between calls.
 */
package kd.bos.print.core.execute.importer;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.kdf.util.render.r1print.DivideModel;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.model.CurrencyFormat;
import kd.bos.print.core.model.designer.AbstractTextObject;
import kd.bos.print.core.model.designer.BarcodeObject;
import kd.bos.print.core.model.designer.HeaderFooterObject;
import kd.bos.print.core.model.designer.IR1Page;
import kd.bos.print.core.model.designer.PictureObject;
import kd.bos.print.core.model.designer.RichTextObject;
import kd.bos.print.core.model.designer.TextObject;
import kd.bos.print.core.model.designer.common.AbstractR1PrintObject;
import kd.bos.print.core.model.designer.common.AbstractR1PrintObjectWidthData;
import kd.bos.print.core.model.designer.grid.AbstractCell;
import kd.bos.print.core.model.designer.grid.AbstractGrid;
import kd.bos.print.core.model.designer.grid.AbstractRow;
import kd.bos.print.core.model.designer.grid.DataGridObject;
import kd.bos.print.core.model.designer.grid.GridCell;
import kd.bos.print.core.model.designer.grid.GridRow;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.AbstractPrintWidgetField;
import kd.bos.print.core.model.widget.AbstractPrintWidgetText;
import kd.bos.print.core.model.widget.PWFooter;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.PWPicture;
import kd.bos.print.core.model.widget.PWRichText;
import kd.bos.print.core.model.widget.PWText;
import kd.bos.print.core.model.widget.PrintAtPage;
import kd.bos.print.core.model.widget.barcode.PWBarcode;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridColumn;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.MergeType;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWGroupRow;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.ACellValue;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueField;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueStat;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueText;
import kd.bos.print.core.model.widget.grid.layoutgrid.PWLayoutGrid;

/**
 * 设计对象到打印控件的转换(design to widget)。
 * <p>
 * Each call builds new widgets, so the runners may fill and change them freely: the engine
 * translates the design pages again for every bill. Every widget, grid and cell gets a style (the
 * design object's, else the default style), since runners and painters read it without checking.
 * Sizes and positions stay in lom, relative to the page body or to the holding band or cell.
 */
public class R1PrintD2WImporter {

    private static final Log log = LogFactory.getLog(R1PrintD2WImporter.class);

    /**
     * Data source key of the system source. A cell bound to it always gets a field value that
     * holds its bind field, which for this source is an expression, and never a statistic.
     */
    private static final String SYSTEM_DS = "$DsKey=[System]";

    /**
     * The engine passes neither argument (null, null) and neither is read: a page is left unsized
     * for the engine to size, and a widget whose design object has no style gets the default style.
     */
    public R1PrintD2WImporter(R1PrintInfo printInfo, Style defaultStyle) {
    }

    /**
     * 设计页转为输出页(PWPage)，其上的设计对象转为控件。
     */
    @SuppressWarnings("rawtypes")
    public PWPage translate(IR1Page designPage) {
        PWPage page = new PWPage();
        page.setId(designPage.getId());
        // Design pages that are not print objects have no key or printable flag, so the page keeps
        // the widget's defaults for those.
        if (designPage instanceof AbstractR1PrintObject) {
            AbstractR1PrintObject pageObject = (AbstractR1PrintObject) designPage;
            page.setKey(pageObject.getKey());
            page.setStyle(styleOf(pageObject));
            page.setPrintable(pageObject.isPrintable());
        } else {
            page.setStyle(Styles.getDefaultStyle());
        }
        // A zero-sized rectangle at 0,0 is used because the design page's bounds are not copied.
        page.setRectangle(new Rectangle());
        page.setHeaderHeight(designPage.getHeaderHeight());
        page.setFooterHeight(designPage.getFooterHeight());
        // The list is raw because IContainer declares it raw. A null list gives an empty page.
        // Elements that are not print objects are skipped, as are objects that translate returns
        // null for.
        List children = designPage.getChildren();
        if (children != null) {
            for (Object child : children) {
                if (child instanceof AbstractR1PrintObject) {
                    AbstractPrintWidget widget = translate((AbstractR1PrintObject) child);
                    if (widget != null) {
                        page.addChild(widget);
                    }
                }
            }
        }
        return page;
    }

    /**
     * 设计对象转为控件；不认识的对象为 null。
     */
    public AbstractPrintWidget translate(AbstractR1PrintObject designObject) {
        if (designObject == null) {
            return null;
        }
        // Keep DataGridObject ahead of AbstractGrid. A data grid is also an AbstractGrid, so
        // testing the general type first would turn every data grid into a layout grid and lose
        // its data settings.
        if (designObject instanceof HeaderFooterObject) {
            return translateBand((HeaderFooterObject) designObject);
        } else if (designObject instanceof TextObject) {
            return translateText((TextObject) designObject);
        } else if (designObject instanceof PictureObject) {
            return translatePicture((PictureObject) designObject);
        } else if (designObject instanceof BarcodeObject) {
            return translateBarcode((BarcodeObject) designObject);
        } else if (designObject instanceof RichTextObject) {
            return translateRichText((RichTextObject) designObject);
        } else if (designObject instanceof DataGridObject) {
            return translateDataGrid((DataGridObject) designObject);
        } else if (designObject instanceof AbstractGrid) {
            return translateLayoutGrid((AbstractGrid) designObject);
        }
        // Unsupported objects are only logged. Callers drop the null, so the object is simply
        // missing from the output.
        log.info("打印控件转换：不支持的设计对象 " + designObject);
        return null;
    }

    private PWFooter translateBand(HeaderFooterObject band) {
        PWFooter footer = new PWFooter();
        copyBase(band, footer);
        // Headers and footers both become a PWFooter, told apart only by this type. The band
        // itself prints on every page.
        footer.setType(band.isHeader() ? PWFooter.TYPE_HEADER : PWFooter.TYPE_FOOTER);
        footer.setPrintAtPage(PrintAtPage.All);
        for (AbstractR1PrintObject child : band.getChildren()) {
            AbstractPrintWidget widget = translate(child);
            if (widget != null) {
                // Set after translate returns, so it overrides whatever the child's builder chose.
                // Children are placed relative to the band and print with it.
                widget.setPrintAtPage(PrintAtPage.InContainer);
                footer.addChild(widget);
            }
        }
        return footer;
    }

    private PWText translateText(TextObject text) {
        PWText widget = new PWText();
        copyBase(text, widget);
        copyText(text, widget);
        // Fixed text is copied only when the data source is null, empty or whitespace. A bound
        // text box is left without output text for the runner to fill from data.
        if (StringUtils.isBlank(widget.getDatasource())) {
            widget.setOutputText(text.getText());
        }
        return widget;
    }

    private PWPicture translatePicture(PictureObject picture) {
        PWPicture widget = new PWPicture();
        copyBase(picture, widget);
        copyBind(picture, widget);
        widget.setScaleType(picture.getScaleType());
        widget.setAdjustHeight(picture.isAdjustHeight());
        // A non-blank URL becomes the output value here, even when a field is also bound.
        // Otherwise the output value is left unset.
        if (StringUtils.isNotBlank(picture.getUrl())) {
            widget.setOutputValue(new ImageField(picture.getUrl()));
        }
        return widget;
    }

    private PWBarcode translateBarcode(BarcodeObject barcode) {
        PWBarcode widget = new PWBarcode();
        copyBase(barcode, widget);
        copyBind(barcode, widget);
        widget.setBarcodeType(barcode.getBarcodeType());
        widget.setShowText(barcode.isShowText());
        // Only null is tested, so an empty text still becomes the output value.
        if (barcode.getText() != null) {
            widget.setOutputValue(new TextField(barcode.getText()));
        }
        return widget;
    }

    private PWRichText translateRichText(RichTextObject richText) {
        PWRichText widget = new PWRichText();
        copyBase(richText, widget);
        copyBind(richText, widget);
        widget.setHtml(richText.getHtml());
        return widget;
    }

    private PWDataGrid translateDataGrid(DataGridObject design) {
        PWDataGrid grid = new PWDataGrid();
        copyBase(design, grid);
        // copyBase does not copy the data source, so it is set here. fillCell separately reads the
        // design grid's source to fill unbound cells.
        grid.setDatasource(design.getDatasource());
        grid.setFixedRowAtPage(design.isFixedRowAtPage());
        grid.setFixedRowCount(design.getFixedRowCount());
        grid.setTitleRowEveryPage(design.isTitleRowEveryPage());
        grid.setNotBlankRow(design.isNotBlankRow());
        fillGrid(design, grid);
        return grid;
    }

    private PWLayoutGrid translateLayoutGrid(AbstractGrid design) {
        PWLayoutGrid grid = new PWLayoutGrid();
        copyBase(design, grid);
        fillGrid(design, grid);
        return grid;
    }

    /**
     * 表格的列、行、单元格与合并块。每行每列都有单元格(设计上缺的补空单元格)；
     * 合并块左上角的单元格为合并格，块内其余单元格为被合并格。
     */
    private <R extends AbstractPWGridRow> void fillGrid(AbstractGrid design, AbstractPWGrid<R> grid) {
        // Column ids are built from the grid id and the column index. For example, grid "g1"
        // column 2 gets "g1_col2".
        int columnCount = design.getColumnsCount();
        for (int c = 0; c < columnCount; c++) {
            AbstractPWGridColumn column = grid.createColumn();
            column.setId(design.getId() + "_col" + c);
            column.setWidth(design.getColumnWidth(c));
            grid.addColumn(column);
        }
        // Blocks are copied so the widget grid does not share the design's objects. They are keyed
        // by "top_left": a block at top 1, left 2 is stored as "1_2", and a later block with the
        // same corner replaces the earlier one.
        for (MergeBlock block : design.getMergeBlocks()) {
            MergeBlock copy = new MergeBlock(block.getTop(), block.getLeft(), block.getBottom(), block.getRight());
            grid.getMergeBlocks().put(copy.getTop() + "_" + copy.getLeft(), copy);
        }
        String gridDs = design.getDatasource();
        for (int r = 0; r < design.getRowsCount(); r++) {
            AbstractRow designRow = design.getRow(r);
            // A row that is not a GridRow is built as a title row and skips copyRow, so it keeps
            // the widget row's defaults.
            int rowType = designRow instanceof GridRow ? ((GridRow) designRow).getRowType() : GridRow.TYPE_TITLE;
            R row = grid.createRow(rowType);
            row.setId(designRow.getId());
            row.setHeight(designRow.getHeight());
            if (designRow instanceof GridRow) {
                copyRow((GridRow) designRow, row);
            }
            grid.addRow(row);
            // The loop runs over the grid's column count, not the design row's cells. Every row
            // therefore ends up with exactly columnCount cells, and a missing design cell (null)
            // becomes an empty text cell.
            for (int c = 0; c < columnCount; c++) {
                AbstractCell designCell = designRow.getCell(c);
                AbstractPWGridCell cell = grid.createCell();
                fillCell(design, designCell, cell, r, c, gridDs);
                // The size comes from the column width and the row height, at 0,0 relative to the
                // row. The design cell's own bounds are not used.
                cell.setRectangle(new Rectangle(0, 0, design.getColumnWidth(c), designRow.getHeight()));
                // The first block in the map's iteration order that contains the cell wins. For a
                // block with top 1 and left 0, the cell at row 1 column 0 is Merged, and every
                // other cell the block contains is BeMerged.
                MergeBlock block = findBlock(grid.getMergeBlocks().values(), r, c);
                if (block != null) {
                    cell.setMergeBlock(block);
                    cell.setMergeType(block.getTop() == r && block.getLeft() == c ? MergeType.Merged : MergeType.BeMerged);
                }
                row.addCell(cell);
            }
        }
    }

    private static void copyRow(GridRow designRow, AbstractPWGridRow row) {
        row.setAdjustHeight(designRow.isAdjustHeight());
        row.setPrintable(designRow.isPrintable());
        // Only data grid rows carry the display-on-every-page flag.
        if (row instanceof AbstractPWDataGridRow) {
            ((AbstractPWDataGridRow) row).setDisplayEveryPage(designRow.isDisplayEveryPage());
        }
        if (row instanceof PWDetailRow) {
            PWDetailRow detailRow = (PWDetailRow) row;
            detailRow.setMergeByField(designRow.getMergeByField());
            // The summary field list is copied into a new list, so changes made through the widget
            // row do not reach the design row.
            detailRow.setMergeSummaryField(new ArrayList<>(designRow.getMergeSummaryFields()));
        } else if (row instanceof PWGroupRow) {
            PWGroupRow groupRow = (PWGroupRow) row;
            // The group field and the page-break-on-change flag go into the row's group
            // description, which is read here without a null check.
            groupRow.getGroupDesc().setGroupField(designRow.getGroupField());
            groupRow.getGroupDesc().setDividePageWhenDifferent(designRow.isDividePageWhenDifferent());
        }
    }

    /**
     * 单元格的取值：无数据源为固定文本(或公式)，系统数据源为表达式，统计单元格为统计值，其余为字段值。
     */
    private void fillCell(AbstractGrid grid, AbstractCell designCell, AbstractPWGridCell cell, int r, int c,
            String gridDs) {
        cell.setRowIndex(r);
        // With no design cell, the id is built from grid id, row and column (for example
        // "g1_3_0"). The cell gets the default style, empty text and no children.
        if (designCell == null) {
            cell.setId(grid.getId() + "_" + r + "_" + c);
            cell.setStyle(Styles.getDefaultStyle());
            cell.setCellValue(new CellValueText(""));
            return;
        }
        cell.setId(designCell.getId() != null ? designCell.getId() : grid.getId() + "_" + r + "_" + c);
        cell.setKey(designCell.getKey());
        cell.setStyle(styleOf(designCell));
        cell.setPrintable(designCell.isPrintable());
        copyText(designCell, cell);
        String ds = cell.getDatasource();
        String bindField = cell.getBindField();
        // A cell bound to a field but with no source of its own takes the grid's source. For
        // example, with source blank, field "amount" and grid source "form.entry", the cell uses
        // "form.entry".
        if (StringUtils.isBlank(ds) && StringUtils.isNotBlank(bindField)) {
            ds = gridDs;
            cell.setDatasource(ds);
        }
        ACellValue cellValue;
        // A cell with no source after that step shows the design cell's fixed text. A cell with a
        // field but no source on either the cell or the grid still lands here.
        if (StringUtils.isBlank(ds)) {
            cellValue = new CellValueText(designCell.getText());
        } else if (SYSTEM_DS.equals(ds)) {
            cellValue = new CellValueField(bindField);
        } else {
            // Only a GridCell can carry a statistic. Any other cell, or a stat type of STAT_NONE,
            // gets a plain field value.
            int statType = designCell instanceof GridCell ? ((GridCell) designCell).getStatType() : GridCell.STAT_NONE;
            if (statType != GridCell.STAT_NONE) {
                cellValue = new CellValueStat(bindField, statType);
            } else {
                cellValue = new CellValueField(bindField);
            }
        }
        cell.setCellValue(cellValue);
        // Children are placed relative to the cell and print with it, whatever their own print
        // setting was.
        for (AbstractR1PrintObject child : designCell.getChildren()) {
            AbstractPrintWidget widget = translate(child);
            if (widget != null) {
                widget.setPrintAtPage(PrintAtPage.InContainer);
                cell.addChild(widget);
            }
        }
    }

    /**
     * Linear scan over all blocks, run once per cell. It returns null when no block contains the
     * cell.
     */
    private static MergeBlock findBlock(Collection<MergeBlock> blocks, int row, int col) {
        for (MergeBlock block : blocks) {
            if (block.contains(row, col)) {
                return block;
            }
        }
        return null;
    }

    /**
     * The bounds are copied into a new Rectangle, so moving or resizing the widget leaves the
     * design unchanged. getBounds never returns null.
     */
    private void copyBase(AbstractR1PrintObject design, AbstractPrintWidget widget) {
        widget.setId(design.getId());
        widget.setKey(design.getKey());
        widget.setRectangle(new Rectangle(design.getBounds()));
        widget.setStyle(styleOf(design));
        widget.setPrintable(design.isPrintable());
    }

    /**
     * Only the source and field keys are copied. The widget's data value is left for the runner.
     */
    private static void copyBind(AbstractR1PrintObjectWidthData design, AbstractPrintWidgetField widget) {
        widget.setDatasource(design.getDatasource());
        widget.setBindField(design.getBindField());
    }

    /**
     * 绑定与文本格式选项；可变的选项对象(分栏、币别格式、公式项列表)复制一份。
     */
    private static void copyText(AbstractTextObject design, AbstractPrintWidgetText widget) {
        widget.setDatasource(design.getDatasource());
        widget.setBindField(design.getBindField());
        widget.setAdjustHeight(design.isAdjustHeight());
        widget.setDivideCharNums(design.getDivideCharNums());
        DivideModel designDivide = design.getDivideModel();
        // Built new so runners can change the widget's divide settings without touching the
        // design. The design's DivideModel must not be null, because its fields are read directly.
        DivideModel divide = new DivideModel();
        divide.setDivide(designDivide.isDivide());
        divide.setShowDivideLine(designDivide.isShowDivideLine());
        divide.setDivideLineStyle(designDivide.getDivideLineStyle());
        divide.setDivideLineColor(designDivide.getDivideLineColor());
        widget.setDivideModel(divide);
        widget.setIgnoreZero(design.isIgnoreZero());
        widget.setIgnoreTailZero(design.isIgnoreTailZero());
        widget.setTextFormat(design.getTextFormat());
        widget.setShowPercentage(design.isShowPercentage());
        widget.setThousandSplit(design.isThousandSplit());
        widget.setFormat(design.getFormat());
        widget.setPrecision(design.getPrecision());
        widget.setNativeType(design.getNativeType());
        CurrencyFormat designCurrency = design.getCurrencyFormat();
        // When the design has no currency format, the widget's own currency format is not touched.
        if (designCurrency != null) {
            CurrencyFormat currency = new CurrencyFormat();
            currency.setUppercase(designCurrency.isUppercase());
            currency.setShowCurrency(designCurrency.isShowCurrency());
            currency.setShowCurrencyCode(designCurrency.isShowCurrencyCode());
            currency.setShowCurrencySymbol(designCurrency.isShowCurrencySymbol());
            currency.setCurrencySymbol(designCurrency.getCurrencySymbol());
            currency.setCurrencyCode(designCurrency.getCurrencyCode());
            currency.setInteFormatId(designCurrency.getInteFormatId());
            widget.setCurrencyFormat(currency);
        }
        List<Object> formulaData = design.getFormulaData();
        // A new list, so adding or removing items on the widget does not change the design. The
        // items themselves, such as field maps, are still shared.
        widget.setFormulaData(formulaData == null ? null : new ArrayList<>(formulaData));
    }

    private Style styleOf(AbstractR1PrintObject design) {
        // A null design style falls back to the default style instead of being passed on as null.
        return design.getStyle() != null ? design.getStyle() : Styles.getDefaultStyle();
    }
}
