/*
 * Lays bill data from JSON into a POI sheet by following a tree of ExportWriterFormat nodes, and
 * also writes flat title and data lines for list export. writeHeader walks the format tree depth
 * first and gives each field one column. writeData walks the same tree in the same order, so
 * header columns and data columns line up. rowCount measures how many rows a bill spans before
 * anything is written. setCellValue and text decide how each value appears, using the shared
 * ExportSheetStyle.
 */
package kd.bos.web.actions.export;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 按引出格式把单据写入工作表：三行表头（实体、字段标题、字段标识），之后每张单据占一行或多行
 * （分录、子分录各占一行）。也写列表引出的标题行和数据行。
 */
public class ExportWriter {

    private static final String BOS_WEBACTIONS = "bos-webactions";

    /** 数值有效位数超过此数时按文本写入，Excel 的数值只有 15 位精度 */
    private static final int MAX_NUMBER_DIGITS = 15;

    /** 表头行数 */
    public static final int HEADER_ROWS = 3;

    private ExportWriter() {
    }

    /**
     * 写三行表头：第 0 行实体名称（标识），跨该实体的各列合并；第 1 行字段标题；第 2 行字段标识。
     * 多个格式依次向右排列。
     */
    public static void writeHeader(Workbook wb, Sheet sheet, ExportSheetStyle styles, List<ExportWriterFormat> formats) {
        // Rows 0 to 2 are fetched or created once and shared by every format, so all entities
        // write into the same three header rows.
        Row entityRow = row(sheet, 0);
        Row captionRow = row(sheet, 1);
        Row keyRow = row(sheet, 2);
        int col = 0;
        for (ExportWriterFormat format : formats) {
            // Each call returns the next free column, which places the formats left to right.
            col = writeHeader(sheet, styles, format, entityRow, captionRow, keyRow, col);
        }
    }

    private static int writeHeader(Sheet sheet, ExportSheetStyle styles, ExportWriterFormat format, Row entityRow,
        Row captionRow, Row keyRow, int col) {
        // first remembers this entity's starting column, which holds the entity caption and starts
        // the merge.
        int first = col;
        for (ExportWriterFormat.FieldFormat field : format.fields) {
            Cell entity = entityRow.createCell(col);
            entity.setCellStyle(styles.getHeaderStyle());
            if (col == first) {
                entity.setCellValue(entityCaption(format));
            }
            Cell caption = captionRow.createCell(col);
            caption.setCellStyle(styles.getHeaderStyle());
            caption.setCellValue(field.caption == null ? field.key : field.caption);
            Cell key = keyRow.createCell(col);
            key.setCellStyle(styles.getHeaderKeyStyle());
            key.setCellValue(field.key);
            // The width follows the same text shown in the caption row, falling back to the key.
            sheet.setColumnWidth(col, columnWidth(field.caption == null ? field.key : field.caption));
            col++;
        }
        // Only entities with at least two fields of their own get a merged caption across row 0.
        if (col - first > 1) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, first, col - 1));
        }
        // Sub-entries follow directly after the parent's own columns, in the same depth-first
        // order that columnCount and writeEntity use.
        for (ExportWriterFormat sub : format.next) {
            col = writeHeader(sheet, styles, sub, entityRow, captionRow, keyRow, col);
        }
        return col;
    }

    /** 实体的表头文字，例如 "销售单(demo_salebill)" */
    public static String entityCaption(ExportWriterFormat format) {
        return format.displayName == null || format.displayName.isEmpty() ? format.name
            : format.displayName + "(" + format.name + ")";
    }

    /** 按标题长度估算的列宽（一个汉字按两个字符宽） */
    public static int columnWidth(String caption) {
        int len = 0;
        for (char c : (caption == null ? "" : caption).toCharArray()) {
            // Characters above 0xff count as two. For example, "销售单" counts 6, plus 4 padding
            // gives 10, which is raised to the minimum of 12, so the width is 12*256 = 3072 in
            // POI's 1/256-character units.
            len += c > 0xff ? 2 : 1;
        }
        return Math.min(60, Math.max(12, len + 4)) * 256;
    }

    /**
     * 从 row 行起写一张单据：单据头字段在第一行，分录各行依次向下，子分录在其分录行起向下；
     * 同级的几个分录并排从同一行起写。fillParent 为 true 时，上级的值在其下级的每一行都写。
     * hasAttach 为 true 时在最后一列之后标记该单据有附件。返回占用的行数（至少 1）。
     */
    public static int writeData(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONObject bill, int row,
        ExportWriterFormat format, boolean hasAttach, String fileName, boolean fillParent) {
        // The bill header format is written starting at column 0.
        int rows = writeEntity(sheet, styles, bill, row, format, 0, fillParent);
        if (hasAttach) {
            // The attachment marker goes in the bill's first row, in the column just past all the
            // format's columns.
            Cell cell = row(sheet, row).createCell(format.columnCount());
            cell.setCellValue(ResManager.loadKDString("有附件", "ExportWriter_0", BOS_WEBACTIONS));
        }
        return rows;
    }

    private static int writeEntity(Sheet sheet, ExportSheetStyle styles, JSONObject obj, int row,
        ExportWriterFormat format, int firstCol, boolean fillParent) {
        // The row count is needed before writing so that fillParent knows how many rows to repeat
        // this entity's values on.
        int rows = rowCount(obj, format);
        // Without fillParent only the first row gets this entity's values; with it, every row the
        // entity spans gets a copy.
        int lastRow = fillParent ? row + rows - 1 : row;
        for (int r = row; r <= lastRow; r++) {
            Row sheetRow = row(sheet, r);
            int col = firstCol;
            for (ExportWriterFormat.FieldFormat field : format.fields) {
                setCellValue(sheetRow, col++, value(obj, field.key), styles);
            }
        }
        // Child columns begin right after this entity's own fields.
        int col = firstCol + format.fields.size();
        for (ExportWriterFormat sub : format.next) {
            // Each sibling sub-entry restarts at this entity's first row, and its children stack
            // downwards by the rows each one returns.
            int r = row;
            for (JSONObject child : children(obj, sub)) {
                r += writeEntity(sheet, styles, child, r, sub, col, fillParent);
            }
            // Advancing by columnCount skips that sub-entry's whole subtree, so sibling
            // sub-entries never share columns.
            col += sub.columnCount();
        }
        return rows;
    }

    /** 一个实体对象占的行数：各下级分录行数之和中最大的一个，至少 1 */
    private static int rowCount(JSONObject obj, ExportWriterFormat format) {
        int rows = 1;
        for (ExportWriterFormat sub : format.next) {
            int subRows = 0;
            for (JSONObject child : children(obj, sub)) {
                // Rows of one sub-entry add up across its children. For example, an entry of two
                // rows, where the first has three sub-entry rows and the second has none, gives 3
                // + 1 = 4; a sibling entry with 2 rows then gives max(4, 2) = 4.
                subRows += rowCount(child, sub);
            }
            rows = Math.max(rows, subRows);
        }
        return rows;
    }

    private static List<JSONObject> children(JSONObject obj, ExportWriterFormat sub) {
        List<JSONObject> list = new ArrayList<>();
        // Children are the list stored under the sub-entry name. A missing or non-list value gives
        // no children, and items that are not maps are skipped.
        Object value = obj.get(sub.name);
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                if (o instanceof Map) {
                    // Plain maps are wrapped in a JSONObject so the recursive writers can take a
                    // single type.
                    list.add(o instanceof JSONObject ? (JSONObject) o : new JSONObject((Map<String, Object>) o));
                }
            }
        }
        return list;
    }

    /**
     * 对象中字段的值：有该键时直接取；带点的键（customer.number）沿下级对象取，多选基础资料的
     * 各项以分号连接。
     */
    public static Object value(Map<String, Object> obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        // A literal key takes precedence over the dotted path, so a flat "customer.number" entry
        // is used as is.
        if (obj.containsKey(key)) {
            return obj.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object sub = obj.get(key.substring(0, dot));
        String rest = key.substring(dot + 1);
        if (sub instanceof Map) {
            // A nested map continues with the rest of the key, so "a.b.c" descends twice.
            return value((Map<String, Object>) sub, rest);
        }
        // A list, such as a multi-select base data field, joins each item's non-null value as text
        // with ';', giving for example "A;B". An empty list gives an empty string rather than
        // null.
        if (sub instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (List<?>) sub) {
                Object v = item instanceof Map ? value((Map<String, Object>) item, rest) : null;
                if (v != null) {
                    sb.append(sb.length() == 0 ? "" : ";").append(text(v));
                }
            }
            return sb.toString();
        }
        return null;
    }

    /** 写标题行：titles 的每项是标题文字，或带 caption（及 key）的对象 */
    public static void writeLine(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONArray titles, int row) {
        Row sheetRow = row(sheet, row);
        for (int i = 0; i < titles.size(); i++) {
            Object title = titles.get(i);
            // Object titles give their caption, or null when it is absent; any other title goes
            // through String.valueOf.
            String caption = title instanceof JSONObject ? ((JSONObject) title).getString("caption") : String.valueOf(title);
            Cell cell = sheetRow.createCell(i);
            cell.setCellStyle(styles.getHeaderStyle());
            cell.setCellValue(caption);
            sheet.setColumnWidth(i, columnWidth(caption));
        }
    }

    /** 写一行数据，各值与标题按位置对应 */
    public static void writeLine(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONArray titles, JSONArray data,
        int row) {
        Row sheetRow = row(sheet, row);
        // Only positions that have both a title and a value are written; when titles is null,
        // every value is written.
        int count = titles == null ? data.size() : Math.min(titles.size(), data.size());
        for (int i = 0; i < count; i++) {
            setCellValue(sheetRow, i, data.get(i), styles);
        }
    }

    /** 取行，没有时新建（SXSSF 已写出的行不能再取） */
    public static Row row(Sheet sheet, int index) {
        Row row = sheet.getRow(index);
        return row != null ? row : sheet.createRow(index);
    }

    /**
     * 按值的类型写单元格：数值（有效位数不超过 15 位）写数值并保留其小数位，日期写日期文字，
     * 布尔写是/否，基础资料对象写编码，其余写文字；null 不写。
     */
    public static void setCellValue(Row row, int col, Object value, ExportSheetStyle styles) {
        if (value == null) {
            return;
        }
        Cell cell = row.createCell(col);
        if (value instanceof Number) {
            BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
            // Precision minus scale is the number of integer digits. For example, 12345.678 has
            // precision 8 and scale 3, so it is written as a number with style "#,##0.000".
            // 1234567890123456 has 16 digits, so it falls through and is written as text.
            if (number.precision() - number.scale() <= MAX_NUMBER_DIGITS && number.precision() <= MAX_NUMBER_DIGITS) {
                cell.setCellValue(number.doubleValue());
                cell.setCellStyle(styles.getNumberStyle(number.scale()));
                return;
            }
            // toPlainString keeps exponent notation out of the text.
            cell.setCellValue(number.toPlainString());
            return;
        }
        // Anything that is not a number gets the text style, so Excel keeps it as text.
        cell.setCellValue(text(value));
        cell.setCellStyle(styles.getTextStyle());
    }

    /** 值的文字：日期按有无时刻取 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd，布尔为是/否 */
    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);
            // In the default time zone, a date at exactly 00:00:00 is shown without a time;
            // milliseconds are not considered.
            boolean noTime = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(noTime ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? ResManager.loadKDString("是", "ExportWriter_1", BOS_WEBACTIONS)
                : ResManager.loadKDString("否", "ExportWriter_2", BOS_WEBACTIONS);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // A base data map shows its number, and shows its name only when there is no number
            // key. A number key that holds null gives "".
            Object v = map.containsKey("number") ? map.get("number") : map.get("name");
            return v == null ? "" : text(v);
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder();
            // List items are joined with ';', and null items contribute empty text.
            for (Object item : (List<?>) value) {
                sb.append(sb.length() == 0 ? "" : ";").append(text(item));
            }
            return sb.toString();
        }
        return value.toString();
    }
}
