/*
 * Writes bills into one export sheet in the layout of an import or export template. The
 * constructor fixes the header: it first merges custom captions into the formats, then writes
 * either one caption row or ExportWriter's header rows plus a row of field-type labels, and
 * freezes the pane below them. Callers then prepare each bill's JSON with handleData (combo codes
 * to names, times to text) and formatData (rounded decimals and raw date and boolean values),
 * write it with writeData, and finish with flush, which uploads the file and releases the
 * workbook.
 */
package kd.bos.mvc.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * 按引入、引出模板格式引出的写入器。引出模板（simpleHeader）只有一行字段标题，数据从第 1 行起；
 * 引入模板有四行表头：实体、字段标题、字段标识（同 ExportWriter.writeHeader）及字段类型说明，
 * 数据从第 4 行起。每张单据按 ExportWriter.writeData 的布局占一行或多行。
 */
public class ListDataExporter extends ExcelWriter {

    private final List<ExportWriterFormat> formats;

    private int rowCount;

    public ListDataExporter(String sheetName, List<ExportWriterFormat> formats, Map<String, ?> customHeaders,
        boolean simpleHeader, String entityName) {
        super(sheetName, entityName);
        this.formats = formats;
        // Custom captions are applied before any header row is written, so they appear in the
        // caption row or in ExportWriter's header; the caller's format objects are changed in
        // place.
        if (customHeaders != null) {
            for (ExportWriterFormat format : formats) {
                applyCustomHeaders(format, customHeaders);
            }
        }
        if (simpleHeader) {
            writeCaptionRow();
            // rowCount is the first free row index: 1 after the caption row, or HEADER_ROWS + 1
            // after ExportWriter's header rows and the type row.
            rowCount = 1;
        } else {
            ExportWriter.writeHeader(wb, sheet, styles, formats);
            writeTypeRow(ExportWriter.HEADER_ROWS);
            rowCount = ExportWriter.HEADER_ROWS + 1;
        }
        // Freezing at rowCount keeps every header row visible while scrolling.
        sheet.createFreezePane(0, rowCount);
    }

    public ListDataExporter(String sheetName, List<ExportWriterFormat> formats, boolean simpleHeader,
        String entityName) {
        this(sheetName, formats, null, simpleHeader, entityName);
    }

    /** 插件给出的标题（按字段标识）替换格式中的标题 */
    private static void applyCustomHeaders(ExportWriterFormat format, Map<String, ?> customHeaders) {
        // Captions are matched by field key at every level of the format tree; a missing or null
        // caption keeps the existing one.
        for (ExportWriterFormat.FieldFormat field : format.fields) {
            Object caption = customHeaders.get(field.key);
            if (caption != null) {
                field.caption = caption.toString();
            }
        }
        for (ExportWriterFormat sub : format.next) {
            applyCustomHeaders(sub, customHeaders);
        }
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    private void writeCaptionRow() {
        Row row = ExportWriter.row(sheet, 0);
        int col = 0;
        for (ExportWriterFormat.FieldFormat field : leafFields()) {
            Cell cell = row.createCell(col);
            cell.setCellStyle(styles.getHeaderStyle());
            // A field without a caption shows its key, and the column width follows the text
            // actually written.
            String caption = field.caption == null ? field.key : field.caption;
            cell.setCellValue(caption);
            sheet.setColumnWidth(col++, ExportWriter.columnWidth(caption));
        }
    }

    /** 字段类型说明行：文本、数值、日期、是/否、下拉项、基础资料编码或名称 */
    private void writeTypeRow(int rowIndex) {
        Row row = ExportWriter.row(sheet, rowIndex);
        int col = 0;
        for (ExportWriterFormat.FieldFormat field : leafFields()) {
            Cell cell = row.createCell(col++);
            cell.setCellStyle(styles.getHeaderKeyStyle());
            cell.setCellValue(typeText(field));
        }
    }

    private static String typeText(ExportWriterFormat.FieldFormat field) {
        // A null type counts as text; for basedata the key decides, so "customer.name" gets the
        // name label and "customer.number" the code label.
        String type = field.type == null ? "text" : field.type;
        switch (type) {
            case "decimal":
            case "integer":
                return ResManager.loadKDString("数值", "ListDataExporter_1", BOS_EXPORT);
            case "date":
                return ResManager.loadKDString("日期", "ListDataExporter_2", BOS_EXPORT);
            case "boolean":
                return ResManager.loadKDString("是/否", "ListDataExporter_3", BOS_EXPORT);
            case "combo":
                return ResManager.loadKDString("下拉选项", "ListDataExporter_4", BOS_EXPORT);
            case "basedata":
                return field.key.endsWith(".name") ? ResManager.loadKDString("基础资料名称", "ListDataExporter_5", BOS_EXPORT)
                    : ResManager.loadKDString("基础资料编码", "ListDataExporter_6", BOS_EXPORT);
            default:
                return ResManager.loadKDString("文本", "ListDataExporter_7", BOS_EXPORT);
        }
    }

    private List<ExportWriterFormat.FieldFormat> leafFields() {
        List<ExportWriterFormat.FieldFormat> list = new ArrayList<>();
        for (ExportWriterFormat format : formats) {
            addFields(format, list);
        }
        return list;
    }

    private static void addFields(ExportWriterFormat format, List<ExportWriterFormat.FieldFormat> list) {
        // Depth-first: a format's own fields come before those of its sub-formats, giving header
        // fields, then entry fields, then that entry's sub-entry fields.
        list.addAll(format.fields);
        for (ExportWriterFormat sub : format.next) {
            addFields(sub, list);
        }
    }

    /**
     * 把序列化得到的单据 JSON 换成显示的值：下拉为名称，时间为 HH:mm:ss，单据头及各级分录都换。
     * 基础资料保持对象，写入时取其编码或名称。
     */
    public void handleData(JSONObject bill, BillEntityType type, DynamicObject mainOrg) {
        for (ExportWriterFormat format : formats) {
            handleEntity(bill, type, format);
        }
    }

    private void handleEntity(JSONObject obj, BillEntityType type, ExportWriterFormat format) {
        // Entities are looked up by the format's name; an unknown entity, an unknown field or a
        // null value leaves the JSON value untouched.
        EntityType entity = type.getAllEntities().get(format.name);
        for (ExportWriterFormat.FieldFormat field : format.fields) {
            IDataEntityProperty prop = entity == null ? null : entity.getProperties().get(field.key);
            Object value = obj.get(field.key);
            if (prop == null || value == null) {
                continue;
            }
            if (prop instanceof ComboProp) {
                obj.put(field.key, comboName((ComboProp) prop, value.toString()));
            } else if (prop instanceof TimeProp && value instanceof Number) {
                // Only numeric time values are converted, so a time already held as text is kept.
                obj.put(field.key, timeText(((Number) value).intValue()));
            }
        }
        for (ExportWriterFormat sub : format.next) {
            // Entry rows come from the JSON array named after the sub-format; a missing or
            // non-array value skips that entry.
            Object rows = obj.get(sub.name);
            if (rows instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) rows).size(); i++) {
                    handleEntity(((JSONArray) rows).getJSONObject(i), type, sub);
                }
            }
        }
    }

    /** 一天中的秒数的时刻文字 HH:mm:ss，满 24 小时从 0 起 */
    public static String timeText(int seconds) {
        // 3725 gives "01:02:05"; 90000 seconds is 25 hours and wraps to "01:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
    }

    /** 下拉值（多选为逗号分隔）对应的名称，以空格分隔；没有对应项时为原值 */
    public static String comboName(ComboProp prop, String value) {
        List<String> names = new ArrayList<>();
        // Each comma-separated code is matched exactly against the combo items, and empty codes
        // are skipped. With items 1 = Open and 3 = Closed, "1,3" gives "Open Closed", "1,9" gives
        // "Open", and "9" alone stays "9". An item with no name adds the code itself.
        for (String v : value.split(",")) {
            for (ValueMapItem item : prop.getComboItems()) {
                if (!v.isEmpty() && v.equals(item.getValue())) {
                    names.add(item.getName() == null ? v : item.getName().toString());
                }
            }
        }
        return names.isEmpty() ? value : String.join(" ", names);
    }

    /**
     * 按字段的精度格式化单据 JSON 中的数值，日期按字段的日期格式：coll 与 bills 按位置一一对应，
     * 值取自 coll 中的对象。
     */
    public void formatData(DynamicObjectCollection coll, BillEntityType type, JSONArray bills) {
        // Bills are paired by index and the loop stops at the shorter list, so extra bills on
        // either side stay unformatted.
        for (int i = 0; i < coll.size() && i < bills.size(); i++) {
            for (ExportWriterFormat format : formats) {
                formatEntity(coll.get(i), bills.getJSONObject(i), type, format);
            }
        }
    }

    private void formatEntity(DynamicObject obj, JSONObject json, BillEntityType type, ExportWriterFormat format) {
        EntityType entity = type.getAllEntities().get(format.name);
        for (ExportWriterFormat.FieldFormat field : format.fields) {
            IDataEntityProperty prop = entity == null ? null : entity.getProperties().get(field.key);
            // For decimal, date-time and boolean fields, the JSON value is replaced by the
            // object's own value, even when that value is null.
            if (prop instanceof DecimalProp || prop instanceof DateTimeProp || prop instanceof BooleanProp) {
                Object value = obj.get(field.key);
                if (value instanceof BigDecimal) {
                    // Decimals are rounded half up to the field's scale: scale 2 turns 1.005 into
                    // 1.01 and 2.344 into 2.34.
                    value = ((BigDecimal) value).setScale(((DecimalProp) prop).getScale(), BigDecimal.ROUND_HALF_UP);
                }
                json.put(field.key, value);
            }
        }
        for (ExportWriterFormat sub : format.next) {
            Object rows = json.get(sub.name);
            // A sub-format is skipped when the JSON has no array for it or the object's type has
            // no property of that name; otherwise rows are paired by index up to the shorter side.
            if (!(rows instanceof JSONArray) || obj.getDataEntityType().getProperties().get(sub.name) == null) {
                continue;
            }
            DynamicObjectCollection entries = obj.getDynamicObjectCollection(sub.name);
            for (int i = 0; i < entries.size() && i < ((JSONArray) rows).size(); i++) {
                formatEntity(entries.get(i), ((JSONArray) rows).getJSONObject(i), type, sub);
            }
        }
    }

    /** 从 rowIdx 行起写一张单据，返回占用的行数 */
    public int writeData(JSONObject bill, int rowIdx, ExportWriterFormat fmt, boolean hasAttach, String fileName,
        boolean fillParent) {
        int rows = ExportWriter.writeData(wb, sheet, styles, bill, rowIdx, fmt, hasAttach, fileName, fillParent);
        // rowCount only grows, so writing a bill above the last row does not shrink it; rowIdx 4
        // with 3 rows makes it at least 7.
        rowCount = Math.max(rowCount, rowIdx + rows);
        return rows;
    }

    /** 清除单据的缓存；已写的行保留，仍由 flush 写入文件 */
    public void clear() {
        // 行直接写入工作表，没有另外的缓存
    }

    /** 以引出事件中的文件名存为 xlsx 并上传，返回文件路径 */
    public String flush(AbstractListViewPluginProxy proxy, ExportFileEvent e) {
        // Only the event's file name is used, and the upload appends .xlsx; the writer cannot be
        // written again after this returns.
        return flushWorkbook(entityName, e.getFileName());
    }
}
