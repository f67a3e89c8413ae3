/*
 * Turns the rows of each import sheet into ImportEntryData items on the context's queue.
 * beginSheet finds the sheet's entry through the bound names and resets the per-sheet state.
 * handleRow reads the column mapping from the key row, then starts a new item for each data row
 * that has entry values and adds sub-entry values to the open item as JSON arrays. endSheet
 * records the sheet's last row and queues the open item. Sheets bound to no entry are skipped, and
 * problems go to that entry's logger.
 */
package kd.bos.form.plugin.importentry.resolving;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.impt.ParsedRow;
import kd.bos.impt.SheetHandler;

/**
 * Host stand-in: reads the sheets of an entry-import file into ImportEntryData items on the
 * context's queue. The layout of the import template: one sheet per entry (named as bound in
 * the context), row 1 the field keys ("field" of the entry, "subentry.field" of a sub-entry),
 * row 2 the captions, the data from row 3 on. A row with a value in an entry column starts a new
 * entry row; a row with sub-entry values only adds a sub-entry row to the current entry row.
 */
public class ImportEntryResolver extends SheetHandler {

    /** The row of the field keys. */
    public static final int KEY_ROW = 1;
    /** The first data row. */
    public static final int DATA_START_ROW = 3;

    private final ImportEntryContext ctx;
    private final DynamicObjectType billType;
    private String entryName;
    private DynamicObjectType entryType;
    private ImportEntryEntityMapping mapping;
    private ImportEntryData current;
    private int lastRow;

    public ImportEntryResolver(ImportEntryContext ctx, DynamicObjectType billType) {
        this.ctx = ctx;
        this.billType = billType;
    }

    @Override
    public void beginSheet(int sheetIndex, String sheetName) {
        entryName = ctx.getEntryNameBindSheetNames().getKey(sheetName);
        IDataEntityProperty p = entryName == null ? null : billType.getProperty(entryName);
        entryType = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
        mapping = null;
        current = null;
        lastRow = 0;
    }

    @Override
    public void handleRow(ParsedRow row) {
        if (entryType == null) {
            return;
        }
        if (row.getRowNum() == KEY_ROW) {
            mapping = mapping(row);
            return;
        }
        if (row.getRowNum() < DATA_START_ROW) {
            return;
        }
        lastRow = row.getRowNum();
        if (mapping == null) {
            ctx.getImportLoggerMap().get(entryName).log(row.getRowNum(), "引入模板第" + KEY_ROW + "行缺少字段标识");
            return;
        }
        JSONObject values = values(mapping, row);
        boolean entryRow = !values.isEmpty();
        values.put(ImportEntryData.ROW_NUM, row.getRowNum());
        if (entryRow) {
            flush();
            current = new ImportEntryData(entryName, mapping, values, row.getRowNum());
        }
        for (Map.Entry<String, ImportEntryEntityMapping> sub : mapping.getSubEntries().entrySet()) {
            JSONObject subValues = values(sub.getValue(), row);
            if (subValues.isEmpty()) {
                continue;
            }
            if (current == null) {
                ctx.getImportLoggerMap().get(entryName).log(row.getRowNum(), "子分录行之前没有分录行");
                continue;
            }
            subValues.put(ImportEntryData.ROW_NUM, row.getRowNum());
            JSONArray rows = current.getData().getJSONArray(sub.getKey());
            if (rows == null) {
                rows = new JSONArray();
                current.getData().put(sub.getKey(), rows);
            }
            rows.add(subValues);
            current.setEndIndex(row.getRowNum());
        }
    }

    @Override
    public void endSheet(String sheetName) {
        if (entryType != null) {
            ctx.setLastRow(entryName, lastRow);
            flush();
        }
        entryType = null;
    }

    private void flush() {
        if (current != null) {
            ctx.getDataQueue().add(current);
            current = null;
        }
    }

    private ImportEntryEntityMapping mapping(ParsedRow row) {
        ImportEntryEntityMapping m = new ImportEntryEntityMapping(entryName);
        for (Map.Entry<Integer, String> cell : row.getData().entrySet()) {
            String key = cell.getValue().trim();
            int dot = key.indexOf('.');
            ImportEntryEntityMapping target = m;
            DynamicObjectType type = entryType;
            if (dot > 0) {
                IDataEntityProperty sub = entryType.getProperty(key.substring(0, dot));
                if (!(sub instanceof EntryProp)) {
                    unknown(row, key);
                    continue;
                }
                String subKey = key.substring(0, dot);
                target = m.getSubEntries().computeIfAbsent(subKey, ImportEntryEntityMapping::new);
                type = ((EntryProp) sub).getDynamicCollectionItemPropertyType();
                key = key.substring(dot + 1);
            }
            IDataEntityProperty p = type.getProperty(key);
            if (p == null) {
                unknown(row, cell.getValue());
                continue;
            }
            target.getCols().put(key, new ImportEntryEntityMapping.ColInfo(cell.getKey(), p,
                    p.getDisplayName().getLocaleValue()));
        }
        return m;
    }

    private void unknown(ParsedRow row, String key) {
        ctx.getImportLoggerMap().get(entryName).log(row.getRowNum(),
                String.format("列“%s”不是分录“%s”的字段，已忽略", key, entryName));
    }

    private static JSONObject values(ImportEntryEntityMapping m, ParsedRow row) {
        JSONObject values = new JSONObject(true);
        for (Map.Entry<String, ImportEntryEntityMapping.ColInfo> col : m.getCols().entrySet()) {
            String text = row.get(col.getValue().getColumn());
            if (text != null) {
                values.put(col.getKey(), text);
            }
        }
        return values;
    }
}
