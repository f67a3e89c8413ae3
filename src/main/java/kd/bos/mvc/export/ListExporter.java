/*
 * Writes a list's rows into a spreadsheet whose header follows a nested caption tree. The
 * constructor measures the tree's depth and lays out the header cells recursively. Group captions
 * are merged across their leaf columns, and leaf captions are merged down to the last header row.
 * Each leaf column's alignment is recorded and its width set, then the header rows are frozen.
 * Data rows are then added through write or writeLine: each value goes to the column at its
 * position and takes a style from a cache keyed by alignment and number format. rowCount is the
 * shared row cursor.
 */
package kd.bos.mvc.export;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.ListColumnType;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.web.actions.export.ExportWriter;

/**
 * 按列表表头引出的写入器。表头由 KeyValue 组成：key 为字段标识，value 为标题；value 是 KeyValue
 * （其 key 为标题、value 为下级列表）时是列分组，分组标题跨其各列，下级在下一行；合并列与动态文本列
 * 只占一列。extend[0] 为列类型，extend[1] 为列宽（像素，0 按标题估算），extend[2] 为对齐方式。
 * 数据行逐行写入，各值按列的顺序。
 */
public class ListExporter extends ExcelWriter {

    /** 列宽像素折合的字符数 */
    private static final int PIXELS_PER_CHAR = 7;

    /** 数值有效位数超过此数时按文本写入 */
    private static final int MAX_NUMBER_DIGITS = 15;

    /** 各列的对齐方式 */
    private final List<HorizontalAlignment> columnAligns = new ArrayList<>();

    /**
     * Styles are reused across cells, keyed by "alignment|format", so the workbook gets one style
     * per distinct combination rather than one per cell.
     */
    private final Map<String, CellStyle> cellStyles = new HashMap<>();

    /**
     * Index of the next sheet row to write. It stays 0 when no header is written, so data then
     * starts on the first row.
     */
    private int rowCount;

    public ListExporter(String sheetName, List<KeyValue> captions, boolean writeHeader, String entityName) {
        super(sheetName, entityName);
        // A null caption list is treated as empty: depth 0, no columns and no header rows.
        List<KeyValue> list = captions == null ? new ArrayList<>() : captions;
        int depth = depth(list);
        // Alignments and widths are recorded even when writeHeader is false, so data cells still
        // get per-column alignment.
        int columns = writeCaptions(list, 0, 0, depth, writeHeader);
        if (writeHeader) {
            // Data starts just below the header; with a two-level header (depth 2), the first data
            // row has index 2.
            rowCount = depth;
            if (columns > 0) {
                // Freezes only rows, not columns, so the header stays visible while scrolling;
                // skipped when no leaf column was produced.
                sheet.createFreezePane(0, depth);
            }
        }
    }

    public ListExporter(String sheetName, List<KeyValue> captions, boolean writeHeader) {
        this(sheetName, captions, writeHeader, null);
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    /** 列类型，没有时为 -1 */
    private static int columnType(KeyValue kv) {
        // Only an Integer in extend[0] counts; a missing array, a short array or another type
        // yields -1.
        return kv.extend != null && kv.extend.length > 0 && kv.extend[0] instanceof Integer ? (Integer) kv.extend[0] : -1;
    }

    /** 有下级列的分组（合并列与动态文本列的下级只合成一个值） */
    private static boolean isGroup(KeyValue kv) {
        // A group needs its value to be a KeyValue whose own value is a List; any other value
        // makes the entry a leaf.
        if (!(kv.value instanceof KeyValue) || !(((KeyValue) kv.value).value instanceof List)) {
            return false;
        }
        int type = columnType(kv);
        // Merge columns and dynamic text lists carry a child list but still fill a single column,
        // so they are laid out as leaves.
        return type != ListColumnType.MergeColumn.getValue() && type != ListColumnType.DynamicTextList.getValue();
    }

    @SuppressWarnings("unchecked")
    private static List<KeyValue> children(KeyValue group) {
        List<KeyValue> list = new ArrayList<>();
        // Elements of the child list that are not KeyValue are skipped.
        for (Object o : (List<Object>) ((KeyValue) group.value).value) {
            if (o instanceof KeyValue) {
                list.add((KeyValue) o);
            }
        }
        return list;
    }

    private static int depth(List<KeyValue> captions) {
        // Depth is the number of header rows: 0 for an empty list, 1 for a flat one, plus one per
        // nesting level. Example: [A, G{B, C}] gives max(1, 1 + 1) = 2.
        int depth = captions.isEmpty() ? 0 : 1;
        for (KeyValue kv : captions) {
            if (isGroup(kv)) {
                depth = Math.max(depth, 1 + depth(children(kv)));
            }
        }
        return depth;
    }

    private static String caption(KeyValue kv) {
        // Group captions come from the inner KeyValue's key, leaf captions from the value itself;
        // null becomes an empty string.
        Object value = kv.value instanceof KeyValue ? ((KeyValue) kv.value).key : kv.value;
        return value == null ? "" : value.toString();
    }

    /** 从 (level, col) 起写各标题，返回写到的下一列 */
    private int writeCaptions(List<KeyValue> captions, int level, int col, int depth, boolean writeHeader) {
        // Columns are assigned depth-first, so a group's leaves take consecutive columns before
        // the next sibling. For [A, G{B, C}] at depth 2: A takes column 0, merged over rows 0-1. B
        // and C take columns 1 and 2 on row 1. G's caption sits on row 0, merged over columns 1-2.
        for (KeyValue kv : captions) {
            if (isGroup(kv)) {
                int first = col;
                // Children are laid out first because the group's span is only known from the
                // column they stop at.
                col = writeCaptions(children(kv), level + 1, col, depth, writeHeader);
                // A group that produced no leaf column writes no caption and takes no column.
                if (col > first && writeHeader) {
                    headerCell(level, first, caption(kv));
                    // The rest of the span gets blank cells so every cell under the merged caption
                    // carries the header style.
                    for (int c = first + 1; c < col; c++) {
                        headerCell(level, c, null);
                    }
                    // A one-column group is not merged, because a merged region of a single cell
                    // is not added.
                    if (col - first > 1) {
                        sheet.addMergedRegion(new CellRangeAddress(level, level, first, col - 1));
                    }
                }
                continue;
            }
            String caption = caption(kv);
            // The alignment list grows in leaf-column order, so its index matches the data column
            // index used in setCellValue.
            columnAligns.add(align(kv));
            if (writeHeader) {
                headerCell(level, col, caption);
                // A leaf above the last header level is padded downward with blank header cells
                // and merged to the bottom header row.
                for (int r = level + 1; r < depth; r++) {
                    headerCell(r, col, null);
                }
                if (depth - level > 1) {
                    sheet.addMergedRegion(new CellRangeAddress(level, depth - 1, col, col));
                }
            }
            // Width in pixels comes from extend[1]. If it is 0, missing or not an Integer, the
            // width is estimated from the caption.
            int width = kv.extend != null && kv.extend.length > 1 && kv.extend[1] instanceof Integer ? (Integer) kv.extend[1] : 0;
            // Pixels are turned into characters (7 px each, plus one), capped at 255, and
            // multiplied by 256, the column-width unit. Example: 140 px gives 140/7 + 1 = 21
            // characters, which is 5376.
            sheet.setColumnWidth(col, width > 0 ? Math.min(255, width / PIXELS_PER_CHAR + 1) * 256
                : ExportWriter.columnWidth(caption));
            col++;
        }
        return col;
    }

    private void headerCell(int rowIndex, int col, String text) {
        Cell cell = ExportWriter.row(sheet, rowIndex).createCell(col);
        cell.setCellStyle(styles.getHeaderStyle());
        // A null text leaves a styled empty cell; these fill the merged header regions.
        if (text != null) {
            cell.setCellValue(text);
        }
    }

    private static HorizontalAlignment align(KeyValue kv) {
        Object align = kv.extend != null && kv.extend.length > 2 ? kv.extend[2] : null;
        // Only the exact lowercase strings left, center and right are recognized; anything else,
        // including null, gives GENERAL.
        if ("left".equals(align)) {
            return HorizontalAlignment.LEFT;
        }
        if ("center".equals(align)) {
            return HorizontalAlignment.CENTER;
        }
        if ("right".equals(align)) {
            return HorizontalAlignment.RIGHT;
        }
        return HorizontalAlignment.GENERAL;
    }

    /** 写多行数据 */
    public void write(List<List<Object>> rows) {
        for (List<Object> row : rows) {
            writeLine(row);
        }
    }

    /** 写一行数据；各值当即写入单元格，调用方之后可以清空 row */
    public void writeLine(List<Object> row) {
        // Each call takes the next row index and advances the cursor, so rows appear in call
        // order. Value i goes to column i.
        Row sheetRow = sheet.createRow(rowCount++);
        for (int i = 0; i < row.size(); i++) {
            setCellValue(sheetRow, i, row.get(i));
        }
    }

    /**
     * 数值（NumberPrecision 按其精度与千分位，有效位数超过 15 位时为文本）写数值单元格，
     * 其余按 ExportWriter.text 写文本。
     */
    private void setCellValue(Row row, int col, Object value) {
        // A null value creates no cell in that column.
        if (value == null) {
            return;
        }
        // Columns beyond the header's leaf count get GENERAL alignment.
        HorizontalAlignment align = col < columnAligns.size() ? columnAligns.get(col) : HorizontalAlignment.GENERAL;
        Cell cell = row.createCell(col);
        BigDecimal number = null;
        boolean grouping = false;
        if (value instanceof NumberPrecision) {
            String text = value.toString();
            // A comma in the formatted text means thousands grouping was applied; the grouping is
            // kept in the cell format, not in the stored value.
            grouping = text.indexOf(',') >= 0;
            String plain = text.replace(",", "");
            // Only plain decimal text (optional minus, digits, optional fraction) is parsed.
            // Anything else, such as text with an exponent or a symbol, is written as text with
            // the column alignment and no format.
            if (plain.matches("-?\\d+(\\.\\d+)?")) {
                number = new BigDecimal(plain);
            } else {
                cell.setCellValue(text);
                cell.setCellStyle(style(align, null));
                return;
            }
        } else if (value instanceof BigDecimal || value instanceof Integer || value instanceof Long
            || value instanceof Short || value instanceof Double || value instanceof Float) {
            // Going through toString keeps the digits as printed, so a Double 0.1 becomes 0.1
            // rather than its binary expansion.
            number = new BigDecimal(value.toString());
        }
        // Values of up to 15 significant digits are stored as numbers; longer ones would lose
        // digits as a double, so they fall through to text.
        if (number != null && number.precision() <= MAX_NUMBER_DIGITS) {
            cell.setCellValue(number.doubleValue());
            // A negative scale such as 1E+3 gets no decimal places.
            int scale = Math.max(0, number.scale());
            // Example: "1,234.50" gives grouping true and scale 2, so the format is "#,##0" then
            // ".0" then "0", which is "#,##0.00".
            StringBuilder format = new StringBuilder(grouping ? "#,##0" : "0");
            for (int i = 0; i < scale; i++) {
                format.append(i == 0 ? ".0" : "0");
            }
            cell.setCellStyle(style(align, format.toString()));
            return;
        }
        // Long numbers are written as plain digits without exponent; non-numbers go through
        // ExportWriter.text. Both get the text format "@".
        cell.setCellValue(number != null ? number.toPlainString() : ExportWriter.text(value));
        cell.setCellStyle(style(align, "@"));
    }

    private CellStyle style(HorizontalAlignment align, String format) {
        // A missing format appears in the key as "null", so unformatted and "@" text cells with
        // the same alignment get different styles.
        String key = align + "|" + format;
        return cellStyles.computeIfAbsent(key, k -> {
            CellStyle style = wb.createCellStyle();
            style.setAlignment(align);
            if (format != null) {
                style.setDataFormat(wb.createDataFormat().getFormat(format));
            }
            return style;
        });
    }

    /** 以引出事件中的文件名存为 xlsx 并上传，返回文件路径 */
    public String flush(AbstractListViewPluginProxy proxy, ExportFileEvent e) {
        // Saves under the event's file name and the entity name given at construction.
        return flushWorkbook(entityName, e.getFileName());
    }

    /** 以 fileName 存为 xlsx 并上传到实体 entityType 下，返回文件路径 */
    public String flush(IDataEntityType entityType, String fileName) {
        // With a null entity type, the entity name given at construction is used.
        return flushWorkbook(entityType != null ? entityType.getName() : entityName, fileName);
    }

    /** 异常及其堆栈的文字 */
    public static String formatException(Throwable e) {
        StringWriter sw = new StringWriter();
        // try-with-resources closes the PrintWriter, flushing the trace into the StringWriter
        // before it is read.
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }
}
