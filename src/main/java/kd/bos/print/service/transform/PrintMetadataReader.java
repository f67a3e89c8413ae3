/*
 * Converts a PrintMetadata template into a ReportModel in one pass. The paper is read once into an
 * R1PrintInfo that every page shares. Each page is then read by indexing its controls by id,
 * splitting them into top-level controls and per-parent child lists, and turning each top-level
 * control into a design object. Grids take their rows and columns from the child lists, place
 * cells by column number, and read cell contents back through readObject. The two maps are
 * instance fields reset by every readPage, so one instance must not read two templates at once.
 */
package kd.bos.print.service.transform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.PrintContext;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.Barcode;
import kd.bos.print.api.metedata.control.BaseDsControl;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Image;
import kd.bos.print.api.metedata.control.PageFooter;
import kd.bos.print.api.metedata.control.PageHeader;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.api.metedata.control.RichText;
import kd.bos.print.api.metedata.control.Text;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGrid;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGrid;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridCell;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridColumn;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridRow;
import kd.bos.print.api.metedata.control.prop.Border;
import kd.bos.print.api.metedata.control.prop.Padding;
import kd.bos.print.core.ctrl.kdf.util.style.LineStyle;
import kd.bos.print.core.ctrl.kdf.util.style.Rect;
import kd.bos.print.core.ctrl.kdf.util.style.StyleAttributes;
import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.model.CurrencyFormat;
import kd.bos.print.core.model.designer.AbstractTextObject;
import kd.bos.print.core.model.designer.BarcodeObject;
import kd.bos.print.core.model.designer.HeaderFooterObject;
import kd.bos.print.core.model.designer.PictureObject;
import kd.bos.print.core.model.designer.R1Page;
import kd.bos.print.core.model.designer.ReportModel;
import kd.bos.print.core.model.designer.RichTextObject;
import kd.bos.print.core.model.designer.TextObject;
import kd.bos.print.core.model.designer.common.AbstractR1PrintObject;
import kd.bos.print.core.model.designer.common.AbstractR1PrintObjectWidthData;
import kd.bos.print.core.model.designer.grid.AbstractGrid;
import kd.bos.print.core.model.designer.grid.DataGridObject;
import kd.bos.print.core.model.designer.grid.GridCell;
import kd.bos.print.core.model.designer.grid.GridRow;
import kd.bos.print.core.model.designer.grid.LayoutGridObject;
import kd.bos.print.core.model.designer.grid.MergeBlock;

/**
 * 新格式打印模板(PrintMetadata)到设计模型(ReportModel)的读取。
 * <p>
 * The paper gives the print info (sizes and margins in millimetres become lom, 0.1 mm). Each page
 * of the template is a flat list of controls; a control inside another names its holder by
 * parentId: grid columns and rows name their grid, cells their row (index = column number),
 * controls in a cell or in the page header/footer name that cell or band. Controls on the page
 * are placed relative to the printable area; the header band sits at its top and the footer band
 * at its bottom. The order of the page's list is the design (layer) order.
 * <p>
 * Binding of a control (BaseDsControl): dataSource is the form id ("demo_salebill") for the bill
 * header, "formId.entryKey" for an entry, the referenced form id for a referenced bill;
 * bindField is the field key on that data source ("billno", "customer.name", "qty"). dsType
 * "Sys" (or dataSource "$DsKey=[System]") binds a system expression such as "=getPageNumber()";
 * dsType "Formula" takes its items from formulaData. An unbound control prints its bind text.
 */
public class PrintMetadataReader {

    private static final Log log = LogFactory.getLog(PrintMetadataReader.class);

    /**
     * Marks system-expression bindings. readCell never counts a binding to it as field data, so
     * such cells get no statistics.
     */
    private static final String SYSTEM_DS = "$DsKey=[System]";

    /**
     * One millimetre is 10 lom, so 210 mm becomes 2100.
     */
    private static final int LOM_PER_MM = 10;

    // 未设置时的行高、列宽(lom)
    private static final int DEFAULT_ROW_HEIGHT = 60;
    /**
     * 200 lom is 20 mm. It is used when a column has no width of its own and no leftover grid
     * width can be shared, or when the share rounds to 0.
     */
    private static final int DEFAULT_COLUMN_WIDTH = 200;

    /**
     * Portrait width and height in mm, keyed by upper-case paper name. readPaper uses them only
     * when the template gives no usable size.
     */
    private static final Map<String, int[]> PAPER_SIZES = new HashMap<>();

    static {
        // 纸张大小(毫米，纵向)
        PAPER_SIZES.put("A3", new int[] { 297, 420 });
        PAPER_SIZES.put("A4", new int[] { 210, 297 });
        PAPER_SIZES.put("A5", new int[] { 148, 210 });
        PAPER_SIZES.put("B4", new int[] { 250, 353 });
        PAPER_SIZES.put("B5", new int[] { 176, 250 });
    }

    /**
     * Matches "rgb(...)" or "rgba(...)" in any case and captures the text between the brackets. It
     * is used both to parse a whole colour and to find one inside a border spec.
     */
    private static final Pattern RGB_PATTERN = Pattern.compile("rgba?\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);

    // 本页控件：id -> 控件，容器 id -> 子控件(按模板中的先后)
    private Map<String, Control> controlById;
    /**
     * Both maps are replaced at the start of each readPage and read by childrenOf while that
     * page's objects are built.
     */
    private Map<String, List<Control>> childrenByParent;

    /**
     * Pages are read in list order and numbered from 0. A null page list yields a model that holds
     * only the print info.
     */
    public ReportModel parseModel(PrintMetadata metadata) {
        ReportModel model = new ReportModel();
        R1PrintInfo printInfo = readPaper(metadata.getPaper());
        model.setR1PrintInfo(printInfo);
        List<List<Control>> pages = metadata.getPages();
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                model.addPage(readPage(metadata, pages.get(i), i, printInfo));
            }
        }
        return model;
    }

    // ---------------------------------------------------------------- paper

    /**
     * 纸张：标准纸型(A3、A4、A5、B4、B5)未给宽高时按标准大小；横向时宽为长边。
     */
    private R1PrintInfo readPaper(Paper paper) {
        R1PrintInfo info = new R1PrintInfo();
        // With no paper at all, only the name A4 is set. Sizes and margins keep whatever
        // R1PrintInfo starts with.
        if (paper == null) {
            info.setPaperName("A4");
            return info;
        }
        String paperType = paper.getPaperType();
        info.setPaperName(StringUtils.isBlank(paperType) ? "Custom" : paperType);
        int width = mm(paper.getWidth());
        int height = mm(paper.getHeight());
        // The lookup trims and upper-cases the type, so " a4 " finds the A4 entry. Unknown names
        // such as "Letter" give null.
        int[] standard = paperType == null ? null : PAPER_SIZES.get(paperType.trim().toUpperCase(Locale.ENGLISH));
        // The standard size is used only if a dimension is missing. Paper type "A5" with width 0
        // becomes 1480 x 2100 lom.
        if ((width <= 0 || height <= 0) && standard != null) {
            width = standard[0] * LOM_PER_MM;
            height = standard[1] * LOM_PER_MM;
        }
        // Last resort for custom or unknown types without a size: the A4 constants of R1PrintInfo.
        if (width <= 0 || height <= 0) {
            width = R1PrintInfo.A4_WIDTH;
            height = R1PrintInfo.A4_HEIGHT;
        }
        boolean landscape = isLandscape(paper.getPaperDirection());
        // The sides are swapped only if the shape is still portrait: A4 2100 x 2970 becomes 2970 x
        // 2100. A size already given wide is left as it is.
        if (landscape && width < height) {
            int w = width;
            width = height;
            height = w;
        }
        info.setLandscape(landscape);
        info.setPaperWidth(width);
        info.setPaperHeight(height);
        info.setMarginTop(mm(paper.getMarginTop()));
        info.setMarginBottom(mm(paper.getMarginBottom()));
        info.setMarginLeft(mm(paper.getMarginLeft()));
        info.setMarginRight(mm(paper.getMarginRight()));
        info.setDynamicPaper(paper.isDynamicPaper());
        info.setShowBgImage(paper.isShowBgImage());
        info.setBgImageUrl(paper.getBgImgRcId());
        return info;
    }

    private static boolean isLandscape(String direction) {
        if (StringUtils.isBlank(direction)) {
            return false;
        }
        String d = direction.trim().toLowerCase(Locale.ENGLISH);
        // Four spellings count as landscape, compared trimmed and lower-cased. Anything else,
        // including "portrait", is portrait.
        return "landscape".equals(d) || "horizontal".equals(d) || "h".equals(d) || "横向".equals(d);
    }

    // ---------------------------------------------------------------- page

    private R1Page readPage(PrintMetadata metadata, List<Control> controls, int index, R1PrintInfo printInfo) {
        R1Page page = new R1Page();
        String paperId = metadata.getPaper() == null ? null : metadata.getPaper().getId();
        // Page ids are the paper id, or "page" when there is no paper, plus the page index, for
        // example "page_0" and "page_1".
        page.setId((paperId == null ? "page" : paperId) + "_" + index);
        page.setKey(metadata.getKey());
        // Page bounds are the printable area, not the whole paper.
        Dimension area = printInfo.getPrintableAreaSize();
        page.setBounds(new Rectangle(0, 0, area.width, area.height));
        controlById = new HashMap<>();
        childrenByParent = new LinkedHashMap<>();
        List<Control> list = controls == null ? Collections.emptyList() : controls;
        for (Control control : list) {
            // A control without an id cannot be anyone's parent. A later control with the same id
            // replaces the earlier one in the map.
            if (control != null && control.getId() != null) {
                controlById.put(control.getId(), control);
            }
        }
        List<Control> topLevel = new ArrayList<>();
        for (Control control : list) {
            if (control == null) {
                continue;
            }
            String parentId = control.getParentId();
            // A control is top level when it names no parent, a parent that is not on this page,
            // or itself. A dangling parentId therefore still prints the control on the page
            // instead of dropping it, and a self-reference cannot loop.
            if (StringUtils.isBlank(parentId) || !controlById.containsKey(parentId)
                    || parentId.equals(control.getId())) {
                topLevel.add(control);
            } else {
                childrenByParent.computeIfAbsent(parentId, k -> new ArrayList<>()).add(control);
            }
        }
        for (Control control : topLevel) {
            if (control instanceof PageHeader || control instanceof PageFooter) {
                boolean header = control instanceof PageHeader;
                HeaderFooterObject band = new HeaderFooterObject(header);
                setBase(control, band);
                int height = mm(control.getHeight());
                // The header band sits at y 0. The footer band sits at the area height minus its
                // own height, clamped at 0, so a 300 lom footer on a 2770 lom area starts at 2470.
                int y = header ? 0 : Math.max(area.height - height, 0);
                band.setBounds(new Rectangle(0, y, area.width, height));
                for (Control child : childrenOf(control)) {
                    // Band children are read with no grid data source. Unsupported children come
                    // back null and are dropped.
                    AbstractR1PrintObject object = readObject(child, null);
                    if (object != null) {
                        band.addChild(object);
                    }
                }
                if (header) {
                    // The band height is also recorded on the page. If a page has more than one
                    // header or footer, the last one read sets the height.
                    page.setHeaderHeight(height);
                } else {
                    page.setFooterHeight(height);
                }
                page.addChild(band);
            } else {
                AbstractR1PrintObject object = readObject(control, null);
                if (object != null) {
                    page.addChild(object);
                }
            }
        }
        return page;
    }

    /**
     * 一个控件的设计对象；表格的行、列、单元格及不支持的控件为 null。
     *
     * @param gridDs 所在数据表格的数据源，不在数据表格中为 null
     */
    private AbstractR1PrintObject readObject(Control control, String gridDs) {
        // DataGrid must be tested before LayoutGrid. It is passed where a LayoutGrid is expected,
        // so it would also match the second test and lose its data settings.
        if (control instanceof DataGrid) {
            return readGrid((DataGrid) control, new DataGridObject());
        } else if (control instanceof LayoutGrid) {
            return readGrid((LayoutGrid) control, new LayoutGridObject());
        } else if (control instanceof LayoutGridCell || control instanceof LayoutGridRow
                || control instanceof LayoutGridColumn || control instanceof Paper) {
            // Rows, columns and cells are read only through their grid's readGrid, never on their
            // own. A Paper yields no object.
            return null;
        } else if (control instanceof Text) {
            TextObject text = new TextObject();
            setBase(control, text);
            text.setText(readText((Text) control, text, gridDs));
            return text;
        } else if (control instanceof Image) {
            return readPicture((Image) control);
        } else if (control instanceof Barcode) {
            return readBarcode((Barcode) control);
        } else if (control instanceof RichText) {
            return readRichText((RichText) control);
        }
        // Unknown kinds are logged and skipped, so the page simply has no object for them.
        log.info("打印模板：不支持的控件 " + control);
        return null;
    }

    private List<Control> childrenOf(Control control) {
        // A control without an id has no children. An empty list is returned rather than null so
        // callers can loop directly.
        List<Control> children = control.getId() == null ? null : childrenByParent.get(control.getId());
        return children == null ? Collections.emptyList() : children;
    }

    private static void setBase(Control control, AbstractR1PrintObject object) {
        object.setId(control.getId());
        object.setKey(control.getKey());
        // Position and size are converted from mm to lom, and missing values become 0.
        object.setBounds(new Rectangle(mm(control.getX()), mm(control.getY()), mm(control.getWidth()),
                mm(control.getHeight())));
    }

    // ---------------------------------------------------------------- text

    /**
     * 文本的绑定、格式与样式；返回未绑定时的固定文本。
     */
    private String readText(Text text, AbstractTextObject object, String gridDs) {
        // readBinding returns null when the control is bound. For an unbound control with empty
        // bind text, a non-blank view text is used instead, so a label with bind text "" and view
        // text "Total" prints "Total".
        String fixedText = readBinding(text, object, gridDs);
        if (fixedText != null && fixedText.isEmpty() && StringUtils.isNotBlank(text.getViewText())) {
            fixedText = text.getViewText();
        }
        String textFormat = text.getTextFormat();
        object.setTextFormat(textFormat);
        // The text format is first stored as given, then normalised for the three known kinds, so
        // "date" becomes "Date". Other values stay as written.
        if ("Date".equalsIgnoreCase(textFormat)) {
            object.setTextFormat("Date");
            object.setFormat(blankToNull(text.getDateFormat()));
        } else if ("Time".equalsIgnoreCase(textFormat)) {
            object.setTextFormat("Time");
            String format = text.getTimeFormat();
            // Date and time formats are joined with a space when both are set, so "yyyy-MM-dd" and
            // "HH:mm" give "yyyy-MM-dd HH:mm". With no time format, the date format is used alone.
            if (StringUtils.isNotBlank(text.getDateFormat()) && StringUtils.isNotBlank(format)) {
                format = text.getDateFormat() + " " + format;
            } else if (StringUtils.isBlank(format)) {
                format = text.getDateFormat();
            }
            object.setFormat(blankToNull(format));
        } else if ("Number".equalsIgnoreCase(textFormat)) {
            object.setTextFormat("Number");
            object.setPrecision(text.getPrecision());
            object.setThousandSplit(text.isThousandSplit());
            object.setIgnoreZero(text.isIgnoreZero());
            object.setIgnoreTailZero(text.isIgnoreTailZero());
            object.setShowPercentage(text.isShowPercentage());
            object.setNativeType(text.getNegativeType());
            CurrencyFormat currency = new CurrencyFormat();
            currency.setUppercase(text.isUppercase());
            currency.setShowCurrencySymbol(text.isShowCurrencySymbol());
            currency.setShowCurrencyCode(text.isShowCurrencyCode());
            // The currency flag is on when either the symbol or the code is shown.
            currency.setShowCurrency(text.isShowCurrencySymbol() || text.isShowCurrencyCode());
            currency.setCurrencyCode(blankToNull(text.getCurrencyCode()));
            object.setCurrencyFormat(currency);
        }
        object.getDivideModel().setDivide(text.isDivideModel());
        object.getDivideModel().setShowDivideLine(text.isShowDivideLine());
        // The divide char count is kept only when divide mode is on and the count is positive.
        // Otherwise it is -1.
        object.setDivideCharNums(text.isDivideModel() && text.getDivideCharNums() > 0 ? text.getDivideCharNums() : -1);
        // Only overflow "WrapLine" turns on both automatic height and wrapping in the style. Every
        // other value leaves both off.
        boolean wrap = "WrapLine".equalsIgnoreCase(text.getTextOverFlow());
        object.setAdjustHeight(wrap);
        object.setStyle(Styles.getStyle(readStyle(text, wrap)));
        return fixedText;
    }

    /**
     * 绑定：公式取其公式项；系统数据源取表达式(补上前缀 "=")；数据源与字段齐全时绑定字段
     * (数据表格中的单元格未给数据源时为表格的数据源)；否则为固定文本(绑定显示文本)，返回之。
     * 绑定时返回 null。
     */
    private String readBinding(BaseDsControl control, AbstractR1PrintObjectWidthData object, String defaultDs) {
        // A blank data source on the control inherits defaultDs: the grid's source for data-grid
        // cells, and null everywhere else.
        String ds = StringUtils.isBlank(control.getDataSource()) ? defaultDs : control.getDataSource();
        String bindField = control.getBindField();
        DsType dsType = DsType.from(control.getDsType());
        // For a formula, data source and field are cleared and the items are copied into a new
        // list. Non-text objects such as barcodes get no formula items.
        if (dsType == DsType.FORMULA) {
            object.setDatasource(null);
            object.setBindField(null);
            if (object instanceof AbstractTextObject) {
                List<Object> formulaData = control.getFormulaData();
                ((AbstractTextObject) object).setFormulaData(
                        formulaData == null ? new ArrayList<>() : new ArrayList<>(formulaData));
            }
            return null;
        }
        // For a system binding, the trimmed field gets "=" unless it already starts with "=" or
        // "$", so "getPageNumber()" becomes "=getPageNumber()". An empty field becomes "=".
        if (dsType == DsType.SYS || SYSTEM_DS.equals(ds)) {
            object.setDatasource(SYSTEM_DS);
            String expression = bindField == null ? "" : bindField.trim();
            if (!expression.startsWith("=") && !expression.startsWith("$")) {
                expression = "=" + expression;
            }
            object.setBindField(expression);
            return null;
        }
        if (StringUtils.isNotBlank(ds) && StringUtils.isNotBlank(bindField)) {
            object.setDatasource(ds.trim());
            object.setBindField(bindField.trim());
            return null;
        }
        // An unbound control still keeps its field key if present. The localised bind text is
        // returned, or "" when there is none.
        object.setDatasource(null);
        object.setBindField(StringUtils.isBlank(bindField) ? null : bindField.trim());
        Object text = loc(control.getBindText());
        return text == null ? "" : text.toString();
    }

    // ---------------------------------------------------------------- picture, barcode, rich text

    /**
     * 图片：绑定字段时为该字段的图片；上传的图片(bindType "upload")以资源 id、
     * 地址图片(bindType "url"，或未绑定数据源)以地址作为图片地址。
     */
    private PictureObject readPicture(Image image) {
        PictureObject picture = new PictureObject();
        setBase(image, picture);
        String bindType = image.getBindType();
        String ds = image.getDataSource();
        String bindField = image.getBindField();
        // The picture is fixed when bindType is upload or url, or when the data source or field is
        // missing. Its bind field then holds the resource id or address, and a blank one gives no
        // URL.
        boolean fixed = "upload".equalsIgnoreCase(bindType) || "url".equalsIgnoreCase(bindType)
                || StringUtils.isBlank(ds) || StringUtils.isBlank(bindField);
        if (fixed) {
            picture.setUrl(blankToNull(bindField));
        } else {
            picture.setDatasource(ds.trim());
            picture.setBindField(bindField.trim());
        }
        String mode = image.getDisplayMode();
        // Four mode values mean actual size. Any other value, including null, scales to fit.
        if (mode != null && ("original".equalsIgnoreCase(mode) || "none".equalsIgnoreCase(mode)
                || "actualSize".equalsIgnoreCase(mode) || "0".equals(mode))) {
            picture.setScaleType(PictureObject.SCALE_NONE);
        } else {
            picture.setScaleType(PictureObject.SCALE_FIT);
        }
        StyleAttributes sa = Styles.getEmptySA();
        // The border is read from the localised border value, honouring borderType as in
        // applyBorder.
        applyBorder(sa, loc(image.getBorder()), image.getBorderType());
        picture.setStyle(Styles.getStyle(sa));
        return picture;
    }

    private BarcodeObject readBarcode(Barcode barcode) {
        BarcodeObject object = new BarcodeObject();
        setBase(barcode, object);
        // A barcode gets no grid data source. Its fixed text, null when bound, is the content to
        // encode.
        object.setText(readBinding(barcode, object, null));
        object.setBarcodeType(blankToNull(barcode.getBarcodeType()));
        object.setShowText(barcode.isShowText());
        object.setStyle(Styles.getDefaultStyle());
        return object;
    }

    private RichTextObject readRichText(RichText richText) {
        RichTextObject object = new RichTextObject();
        setBase(richText, object);
        // When unbound, the localised bind text becomes the rich text's HTML.
        object.setHtml(readBinding(richText, object, null));
        StyleAttributes sa = Styles.getEmptySA();
        applyBorder(sa, loc(richText.getBorder()), richText.getBorderType());
        object.setStyle(Styles.getStyle(sa));
        return object;
    }

    // ---------------------------------------------------------------- grid

    /**
     * 表格：列宽取列控件的宽，没有时取该列单元格的宽，再没有时平分表格余下的宽；
     * 行高取行控件的高，没有时取行中单元格的最大高。跨行跨列的单元格成为合并块。
     */
    private AbstractGrid readGrid(LayoutGrid control, AbstractGrid grid) {
        setBase(control, grid);
        grid.setStyle(Styles.getDefaultStyle());
        // The grid kind is taken from the control, so the object passed in must match it. The
        // DataGrid branch casts grid to DataGridObject.
        boolean dataGrid = control instanceof DataGrid;
        String gridDs = null;
        // Only data grids carry a data source. It is passed down to the cells so that cells naming
        // no source bind to it.
        if (dataGrid) {
            DataGrid dg = (DataGrid) control;
            gridDs = blankToNull(dg.getDataSource());
            grid.setDatasource(gridDs);
            DataGridObject dataGridObject = (DataGridObject) grid;
            dataGridObject.setFixedRowAtPage(dg.isFixedRowAtPage());
            dataGridObject.setFixedRowCount(dg.getFixedRowCount());
            dataGridObject.setTitleRowEveryPage(dg.isNormalRowEveryPage());
            dataGridObject.setNotBlankRow(dg.isNotBlankRow());
        }
        List<LayoutGridRow> rows = new ArrayList<>();
        List<LayoutGridColumn> columns = new ArrayList<>();
        // Only row and column controls are taken from the grid's children here. Cells are found
        // under their rows, and other kinds are ignored.
        for (Control child : childrenOf(control)) {
            if (child instanceof LayoutGridRow) {
                rows.add((LayoutGridRow) child);
            } else if (child instanceof LayoutGridColumn) {
                columns.add((LayoutGridColumn) child);
            }
        }
        sortByIndex(rows);
        sortByIndex(columns);
        // 每行的单元格按列号放好
        List<Map<Integer, LayoutGridCell>> rowCells = new ArrayList<>(rows.size());
        // The column count starts at the number of column controls and grows to cover the widest
        // row of cells.
        int columnCount = columns.size();
        for (LayoutGridRow row : rows) {
            List<LayoutGridCell> cells = new ArrayList<>();
            for (Control child : childrenOf(row)) {
                if (child instanceof LayoutGridCell) {
                    cells.add((LayoutGridCell) child);
                }
            }
            Map<Integer, LayoutGridCell> byColumn = new LinkedHashMap<>();
            int next = 0;
            for (LayoutGridCell cell : cells) {
                // A cell without an index takes the column after the previous cell's span, so
                // cells A with colSpan 2 and then B with no indexes land in columns 0 and 2. A
                // repeated index replaces the earlier cell.
                int col = cell.getIndex() != null ? cell.getIndex() : next;
                byColumn.put(col, cell);
                next = col + Math.max(cell.getColSpan(), 1);
                // For example, 3 column controls and a row with a cell at index 2 spanning 2 give
                // a column count of 4.
                columnCount = Math.max(columnCount, col + Math.max(cell.getColSpan(), 1));
            }
            rowCells.add(byColumn);
        }
        int[] widths = columnWidths(control, columns, rowCells, columnCount);
        int totalWidth = 0;
        for (int width : widths) {
            grid.addColumn(width);
            totalWidth += width;
        }
        int totalHeight = 0;
        for (int r = 0; r < rows.size(); r++) {
            LayoutGridRow rowControl = rows.get(r);
            Map<Integer, LayoutGridCell> byColumn = rowCells.get(r);
            // Layout grid rows are all title rows. Only data grid rows read their row type.
            int rowType = dataGrid ? rowType(rowControl.getRowType()) : GridRow.TYPE_TITLE;
            GridRow row = new GridRow(rowType);
            row.setId(rowControl.getId());
            int height = mm(rowControl.getHeight());
            // Row height falls back to the tallest cell, then to 60 lom. A row with height 0 and
            // cells of 8 mm and 12 mm gets 120.
            if (height <= 0) {
                for (LayoutGridCell cell : byColumn.values()) {
                    height = Math.max(height, mm(cell.getHeight()));
                }
            }
            row.setHeight(height > 0 ? height : DEFAULT_ROW_HEIGHT);
            row.setDisplayEveryPage(rowControl.isPrintEveryPage());
            String rowField = blankToNull(rowControl.getBindField());
            // The row bind field is the merge-by field for detail rows and the group field for
            // group rows. Other row types ignore it.
            if (rowType == GridRow.TYPE_DETAIL) {
                row.setMergeByField(rowField);
            } else if (rowType == GridRow.TYPE_GROUP) {
                row.setGroupField(rowField);
            }
            boolean adjustHeight = false;
            for (int c = 0; c < columnCount; c++) {
                LayoutGridCell cellControl = byColumn.get(c);
                // Empty column slots, including those covered by another cell's span, get a null
                // cell, so every row has exactly columnCount entries.
                if (cellControl == null) {
                    row.addCell(null);
                    continue;
                }
                // Cell bounds use the computed column width and the row height chosen above.
                GridCell cell = readCell(cellControl, rowType, gridDs, widths[c], row.getHeight());
                // The row adjusts its height if any of its cells wraps.
                adjustHeight |= cell.isAdjustHeight();
                int rowSpan = Math.max(cellControl.getRowSpan(), 1);
                int colSpan = Math.max(cellControl.getColSpan(), 1);
                if (rowSpan > 1 || colSpan > 1) {
                    // The merge block is clamped to the grid. A cell at row 2 with rowSpan 3 in a
                    // 4-row grid covers rows 2 to 3.
                    MergeBlock block = new MergeBlock(r, c, Math.min(r + rowSpan, rows.size()) - 1,
                            Math.min(c + colSpan, columnCount) - 1);
                    cell.setMergeBlock(block);
                    grid.addMergeBlock(block);
                }
                row.addCell(cell);
            }
            row.setAdjustHeight(adjustHeight);
            grid.addRow(row);
            totalHeight += row.getHeight();
        }
        Rectangle bounds = grid.getBounds();
        // A width of 0 takes the sum of the column widths, and a given width is kept even if the
        // columns are wider. The height always grows to at least the sum of the row heights.
        if (bounds.width <= 0) {
            bounds.width = totalWidth;
        }
        if (bounds.height <= 0 || bounds.height < totalHeight) {
            bounds.height = totalHeight;
        }
        return grid;
    }

    private int[] columnWidths(LayoutGrid grid, List<LayoutGridColumn> columns,
            List<Map<Integer, LayoutGridCell>> rowCells, int columnCount) {
        int[] widths = new int[columnCount];
        int known = 0;
        int unknown = 0;
        for (int c = 0; c < columnCount; c++) {
            // The column control is chosen by its position after sorting, not by its index value.
            int width = c < columns.size() ? mm(columns.get(c).getWidth()) : 0;
            if (width <= 0) {
                for (Map<Integer, LayoutGridCell> cells : rowCells) {
                    LayoutGridCell cell = cells.get(c);
                    // Only single-column cells count, and the first row that gives a width wins.
                    if (cell != null && cell.getColSpan() <= 1 && mm(cell.getWidth()) > 0) {
                        width = mm(cell.getWidth());
                        break;
                    }
                }
            }
            widths[c] = width;
            if (width > 0) {
                known += width;
            } else {
                unknown++;
            }
        }
        if (unknown > 0) {
            int gridWidth = mm(grid.getWidth());
            // For example, a 1000 lom grid with 600 lom known and two unknown columns gives 200
            // each. If the known widths already reach the grid width, unknown columns get 200.
            int each = gridWidth > known ? (gridWidth - known) / unknown : DEFAULT_COLUMN_WIDTH;
            for (int c = 0; c < columnCount; c++) {
                if (widths[c] <= 0) {
                    // If the share rounds down to 0, say 1 lom left over 2 columns, the default
                    // width is used instead.
                    widths[c] = each > 0 ? each : DEFAULT_COLUMN_WIDTH;
                }
            }
        }
        return widths;
    }

    /**
     * 单元格：统计行、分组行中绑定表格数据源的单元格默认合计、分组合计。
     */
    private GridCell readCell(LayoutGridCell control, int rowType, String gridDs, int width, int height) {
        GridCell cell = new GridCell();
        cell.setId(control.getId());
        cell.setKey(control.getKey());
        cell.setBounds(new Rectangle(0, 0, width, height));
        cell.setText(readText(control, cell, gridDs));
        String ds = cell.getDatasource();
        // A cell counts as bound only with a real data source, not the system one, and a field.
        boolean bound = StringUtils.isNotBlank(ds) && !SYSTEM_DS.equals(ds) && StringUtils.isNotBlank(cell.getBindField());
        int statType = statType(control.getStatType());
        // With no explicit stat type, a bound cell on the grid's own data source sums in a
        // statistic row and group-sums in a group row. Any other cell gets none.
        if (statType < 0) {
            statType = GridCell.STAT_NONE;
            if (bound && StringUtils.equals(ds, gridDs)) {
                if (rowType == GridRow.TYPE_STAT) {
                    statType = GridCell.STAT_SUM;
                } else if (rowType == GridRow.TYPE_GROUP) {
                    statType = GridCell.STAT_GROUP_SUM;
                }
            }
        }
        // Whether explicit or derived, the stat type applies only to bound cells. Unbound cells
        // always get none.
        cell.setStatType(bound ? statType : GridCell.STAT_NONE);
        // Controls placed in a cell are read as the cell's children, without the grid data source.
        for (Control child : childrenOf(control)) {
            AbstractR1PrintObject object = readObject(child, null);
            if (object != null) {
                cell.addChild(object);
            }
        }
        return cell;
    }

    private static int rowType(String rowType) {
        if (StringUtils.isBlank(rowType)) {
            return GridRow.TYPE_TITLE;
        }
        // Row types are compared trimmed and lower-cased. Blank or unknown values give title rows.
        String t = rowType.trim().toLowerCase(Locale.ENGLISH);
        switch (t) {
            case "detail":
                return GridRow.TYPE_DETAIL;
            case "statistic":
            case "stat":
                return GridRow.TYPE_STAT;
            case "group":
                return GridRow.TYPE_GROUP;
            default:
                return GridRow.TYPE_TITLE;
        }
    }

    /**
     * 统计方式；未设置为 -1。
     */
    private static int statType(String statType) {
        if (StringUtils.isBlank(statType)) {
            return -1;
        }
        // Each stat type accepts a name or its code. Unrecognised text gives -1, like blank, so
        // readCell derives the type itself.
        switch (statType.trim().toLowerCase(Locale.ENGLISH)) {
            case "sum":
            case "1":
                return GridCell.STAT_SUM;
            case "blank":
            case "6":
                return GridCell.STAT_BLANK;
            case "groupsum":
            case "18":
                return GridCell.STAT_GROUP_SUM;
            case "none":
            case "0":
                return GridCell.STAT_NONE;
            default:
                return -1;
        }
    }

    private static <T extends Control> void sortByIndex(List<T> controls) {
        // The copy keeps the original positions, because indexOf on the list being sorted would
        // see elements already moved.
        List<T> copy = new ArrayList<>(controls);
        // 没有序号的按其在模板中的先后
        controls.sort((a, b) -> Integer.compare(indexOf(a, copy), indexOf(b, copy)));
    }

    private static <T extends Control> int indexOf(T control, List<T> original) {
        // A control without an index sorts by its original position, which is compared against
        // other controls' index values. An unindexed second control, at position 1, therefore ties
        // with one whose index is 1.
        return control.getIndex() != null ? control.getIndex() : original.indexOf(control);
    }

    // ---------------------------------------------------------------- style

    private StyleAttributes readStyle(Text text, boolean wrap) {
        StyleAttributes sa = Styles.getEmptySA();
        // Every property is localised first. The font name is set only when non-blank and trimmed.
        Object fontName = loc(text.getFontName());
        if (fontName != null && StringUtils.isNotBlank(fontName.toString())) {
            sa.setFontName(fontName.toString().trim());
        }
        Number fontSize = toNumber(loc(text.getFontSize()));
        // The size is set only when positive and is rounded, so "10.5px" gives 11.
        if (fontSize != null && fontSize.doubleValue() > 0) {
            sa.setFontSize((int) Math.round(fontSize.doubleValue()));
        }
        sa.setBold(toBoolean(loc(text.getBold())));
        sa.setItalic(toBoolean(loc(text.getItalic())));
        sa.setUnderline(toBoolean(loc(text.getUnderLine())));
        // The font colour is set only when it parses. The background is passed even when the parse
        // gives null.
        Color foreColor = parseColor(loc(text.getForeColor()));
        if (foreColor != null) {
            sa.setFontColor(foreColor);
        }
        sa.setBackground(parseColor(loc(text.getBackColor())));
        sa.setHorizontalAlign(horizontal(loc(text.getHorAlignment())));
        sa.setVerticalAlign(vertical(loc(text.getVerAlignment())));
        sa.setWrapText(wrap);
        Padding padding = toBean(loc(text.getPadding()), Padding.class);
        if (padding != null) {
            // Padding is given in mm and converted to pixels through lom. Rect receives top, left,
            // bottom, right in that order.
            sa.setPadding(new Rect(mmToPixel(padding.getTop()), mmToPixel(padding.getLeft()),
                    mmToPixel(padding.getBottom()), mmToPixel(padding.getRight())));
        }
        applyBorder(sa, loc(text.getBorder()), text.getBorderType());
        return sa;
    }

    /**
     * 边框：borderType "none" 无边框；有边框设置时按上下左右各边的线("1px solid #000000" 一类，
     * 线型 solid/medium/thick/dashed/dotted/none)；只有 borderType "all" 时四边细实线。
     */
    private static void applyBorder(StyleAttributes sa, Object borderValue, String borderType) {
        if ("none".equalsIgnoreCase(borderType)) {
            return;
        }
        // The border value may already be a Border, a map or a JSON string; toBean handles all
        // three.
        Border border = toBean(borderValue, Border.class);
        if (border != null) {
            applyBorderLine(sa, Styles.Position.TOP, border.getTop());
            applyBorderLine(sa, Styles.Position.BOTTOM, border.getBottom());
            applyBorderLine(sa, Styles.Position.LEFT, border.getLeft());
            applyBorderLine(sa, Styles.Position.RIGHT, border.getRight());
        } else if ("all".equalsIgnoreCase(borderType)) {
            for (Styles.Position position : Styles.Position.values()) {
                sa.setBorderLineStyle(position, LineStyle.SOLID_THIN);
            }
        }
    }

    private static void applyBorderLine(StyleAttributes sa, Styles.Position position, String spec) {
        if (StringUtils.isBlank(spec)) {
            return;
        }
        String rest = spec.trim();
        Color color = null;
        // An rgb() or rgba() colour is cut out first, because its commas and spaces would
        // otherwise be split into separate tokens.
        Matcher matcher = RGB_PATTERN.matcher(rest);
        if (matcher.find()) {
            color = parseColor(matcher.group());
            rest = rest.substring(0, matcher.start()) + " " + rest.substring(matcher.end());
        }
        String kind = null;
        double width = -1;
        // Of the remaining tokens, one starting with "#" is the colour, a number with optional px
        // or pt is the width, and anything else is the line kind. The last token of each sort
        // wins.
        for (String token : rest.split("[\\s,]+")) {
            if (token.isEmpty()) {
                continue;
            }
            if (token.startsWith("#")) {
                color = parseColor(token);
            } else if (token.matches("\\d+(\\.\\d+)?(px|pt)?")) {
                width = Double.parseDouble(token.replaceAll("[a-z]+$", ""));
            } else {
                kind = token.toLowerCase(Locale.ENGLISH);
            }
        }
        LineStyle lineStyle;
        // The kind is checked before the width. "1px solid #000000" gives a thin black line, "2px
        // dashed" a dashed one, "3px solid" a thick one, and "0px solid" no line.
        if ("none".equals(kind) || "hidden".equals(kind) || "null".equals(kind) || width == 0) {
            lineStyle = LineStyle.NULL_LINE;
        } else if ("dashed".equals(kind)) {
            lineStyle = LineStyle.DASHED;
        } else if ("dotted".equals(kind)) {
            lineStyle = LineStyle.DOTTED;
        } else if ("medium".equals(kind)) {
            lineStyle = LineStyle.SOLID_MEDIUM;
        } else if ("thick".equals(kind)) {
            lineStyle = LineStyle.SOLID_THICK;
        } else if (width >= 3) {
            lineStyle = LineStyle.SOLID_THICK;
        } else if (width >= 2) {
            lineStyle = LineStyle.SOLID_MEDIUM;
        } else {
            lineStyle = LineStyle.SOLID_THIN;
        }
        sa.setBorderLineStyle(position, lineStyle);
        // The colour is set only for a visible line, and it may be null when the spec named none.
        if (lineStyle != LineStyle.NULL_LINE) {
            sa.setBorderColor(position, color);
        }
    }

    private static Styles.HorizontalAlignment horizontal(Object value) {
        // Missing or unknown values align left.
        String v = value == null ? "" : value.toString().trim().toLowerCase(Locale.ENGLISH);
        if ("center".equals(v) || "middle".equals(v)) {
            return Styles.HorizontalAlignment.CENTER;
        } else if ("right".equals(v)) {
            return Styles.HorizontalAlignment.RIGHT;
        }
        return Styles.HorizontalAlignment.LEFT;
    }

    private static Styles.VerticalAlignment vertical(Object value) {
        // Missing or unknown values align top.
        String v = value == null ? "" : value.toString().trim().toLowerCase(Locale.ENGLISH);
        if ("middle".equals(v) || "center".equals(v)) {
            return Styles.VerticalAlignment.MIDDLE;
        } else if ("bottom".equals(v)) {
            return Styles.VerticalAlignment.BOTTOM;
        }
        return Styles.VerticalAlignment.TOP;
    }

    /**
     * "#RGB"、"#RRGGBB"、"rgb(r,g,b)"、"rgba(r,g,b,a)"；空、"transparent"、无法识别或全透明为 null。
     */
    private static Color parseColor(Object value) {
        if (value == null) {
            return null;
        }
        String v = value.toString().trim();
        if (v.isEmpty() || "transparent".equalsIgnoreCase(v)) {
            return null;
        }
        try {
            if (v.startsWith("#")) {
                String hex = v.substring(1);
                if (hex.length() == 3) {
                    // The short form doubles each digit, so "#0af" becomes "00aaff".
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2)
                            + hex.charAt(2);
                }
                if (hex.length() == 8) {
                    // With eight hex digits the last two are dropped, so the alpha of hex colours
                    // is ignored.
                    hex = hex.substring(0, 6);
                }
                return new Color(Integer.parseInt(hex, 16));
            }
            Matcher matcher = RGB_PATTERN.matcher(v);
            if (matcher.matches()) {
                String[] parts = matcher.group(1).split(",");
                int r = Integer.parseInt(parts[0].trim());
                int g = Integer.parseInt(parts[1].trim());
                int b = Integer.parseInt(parts[2].trim());
                // An rgba alpha of 0 or less means transparent and gives null. Any positive alpha
                // gives an opaque colour.
                if (parts.length > 3 && Double.parseDouble(parts[3].trim()) <= 0.0) {
                    return null;
                }
                return new Color(r, g, b);
            }
        } catch (RuntimeException e) {
            log.info("打印模板：无法识别的颜色 " + v);
        }
        return null;
    }

    // ---------------------------------------------------------------- values

    /**
     * 多语言值：打印语言的，否则当前语言的，否则默认的。
     */
    private static Object loc(LocaleValue<?> value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // The print language comes from PrintContext. getDefaultValue is reached only if
        // getLocaleValue throws.
        String lang = PrintContext.get().getLang();
        Object v = lang == null ? null : value.get(lang);
        if (v == null) {
            try {
                v = value.getLocaleValue();
            } catch (RuntimeException e) {
                v = value.getDefaultValue();
            }
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static <T> T toBean(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        // A map value is serialised to JSON and parsed back into the type. Other kinds of value,
        // such as a number, give null.
        if (type.isInstance(value)) {
            return (T) value;
        }
        if (value instanceof Map || value instanceof String) {
            try {
                String json = value instanceof String ? (String) value : JSON.toJSONString(value);
                return JSON.parseObject(json, type);
            } catch (RuntimeException e) {
                log.info("打印模板：无法识别的属性值 " + value);
            }
        }
        return null;
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value != null) {
            try {
                // A trailing px or pt is removed before parsing, so "12pt" gives 12.0. Unparsable
                // text gives null.
                return Double.valueOf(value.toString().trim().replaceAll("(px|pt)$", ""));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only a Boolean true or the text "true" in any case counts as true. null is false.
        return value != null && "true".equalsIgnoreCase(value.toString().trim());
    }

    /**
     * 毫米换 lom；空为 0。
     */
    private static int mm(Number value) {
        // Rounds to the nearest lom, so 12.34 mm becomes 123.
        return value == null ? 0 : (int) Math.round(value.doubleValue() * LOM_PER_MM);
    }

    private static int mmToPixel(Number value) {
        // Converts through lom, so pixel rounding is left to StyleUtil.
        return value == null ? 0 : StyleUtil.lomToPixel(value.doubleValue() * LOM_PER_MM);
    }

    private static String blankToNull(String value) {
        // Blank values become null, and the rest are trimmed.
        return StringUtils.isBlank(value) ? null : value.trim();
    }
}
