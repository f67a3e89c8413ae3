package kd.bos.form.operate.imptapi;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the import framework's data converter. It turns import JSON ({entryKey: [row,
 * ...]}, each row {fieldKey: text, subEntryKey: [row, ...], "rowNum": Excel row}) into entry
 * rows of a data entity: texts become values of the field's type, base-data texts (number, else
 * name) become the referenced objects. A cell that cannot be converted is left empty and its
 * message is kept by Excel row (getContextErrorInfo); the new rows of the first entry level are
 * kept by row index against their Excel row (getEntryRowMappingExcelRows).
 */
public class OperateDataConverter {

    private static final String ROW_NUM = "rowNum";

    private final IDataModel model;
    private final IFormView view;
    private final ImportLogger importLogger;
    private final Map<String, Object> option;
    private boolean checkImportable;
    private List<String> dataConvertOrder = new ArrayList<>();
    private boolean modify = true;
    private EntyRowMatchStyle entyRowMatchStyle = EntyRowMatchStyle.OnlyEntry;
    /** Base-data texts found in the JSON, by referenced form. */
    private final Map<String, Set<String>> pendingBasedatas = new LinkedHashMap<>();
    /** Referenced objects by form and text (number or name). */
    private final Map<String, Map<String, DynamicObject>> basedataCache = new HashMap<>();
    private final Map<Integer, List<String>> contextErrorInfo = new TreeMap<>();
    private final BidiMap<Integer, Integer> entryRowMappingExcelRows = new DualHashBidiMap<>();

    /**
     * @param model the model whose data entity gets the rows
     * @param view the view to refresh after the conversion (null: none)
     * @param importLogger a log that gets the messages too (null: none)
     * @param option options; "dateFormat" (default yyyy-MM-dd, a time part is also read)
     */
    public OperateDataConverter(IDataModel model, IFormView view, ImportLogger importLogger,
            Map<String, Object> option) {
        this.model = model;
        this.view = view;
        this.importLogger = importLogger;
        this.option = option == null ? new HashMap<>() : option;
    }

    /** Whether columns of fields that cannot be imported (key, sequence) are refused. */
    public void setCheckImportable(boolean checkImportable) {
        this.checkImportable = checkImportable;
    }

    /** Fields converted first, in this order; the others follow in the JSON's order. */
    public void setDataConvertOrder(List<String> dataConvertOrder) {
        this.dataConvertOrder = dataConvertOrder == null ? new ArrayList<>() : dataConvertOrder;
    }

    /** True: the rows are added to the object's rows; false: the entry is emptied first. */
    public void setModify(boolean modify) {
        this.modify = modify;
    }

    public void setEntyRowMatchStyle(EntyRowMatchStyle entyRowMatchStyle) {
        this.entyRowMatchStyle = entyRowMatchStyle;
    }

    /** Messages by Excel row, of every conversion so far. */
    public Map<Integer, List<String>> getContextErrorInfo() {
        return contextErrorInfo;
    }

    /** Entry row index (first entry level) against its Excel row, of every conversion so far. */
    public BidiMap<Integer, Integer> getEntryRowMappingExcelRows() {
        return entryRowMappingExcelRows;
    }

    /**
     * Collects the base-data texts of the JSON, so that cacheBasedataPKIds looks them up at once.
     *
     * @param level depth of the JSON's object in the entity (0: the bill itself)
     */
    public void filterBasedatas(JSONObject json, DynamicObject dataEntity, int level) {
        collect(json, dataEntity.getDynamicObjectType());
    }

    private void collect(JSONObject json, DynamicObjectType type) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            if (p instanceof EntryProp && e.getValue() instanceof JSONArray) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                for (Object row : (JSONArray) e.getValue()) {
                    if (row instanceof JSONObject) {
                        collect((JSONObject) row, itemType);
                    }
                }
            } else if (p instanceof BasedataProp && e.getValue() instanceof String
                    && ((BasedataProp) p).getBaseEntityId() != null) {
                pendingBasedatas.computeIfAbsent(((BasedataProp) p).getBaseEntityId(), k -> new LinkedHashSet<>())
                        .add(((String) e.getValue()).trim());
            }
        }
    }

    /** Looks the collected base-data texts up, by number and then by name, and keeps the objects. */
    public void cacheBasedataPKIds() {
        for (Map.Entry<String, Set<String>> e : pendingBasedatas.entrySet()) {
            String form = e.getKey();
            Map<String, DynamicObject> cache = basedataCache.computeIfAbsent(form, k -> new HashMap<>());
            List<String> texts = new ArrayList<>(e.getValue());
            texts.removeAll(cache.keySet());
            if (texts.isEmpty()) {
                continue;
            }
            Map<String, Object> ids = new LinkedHashMap<>();
            for (DynamicObject row : ORM.create().query(form, "id,number",
                    new QFilter[] {new QFilter("number", "in", texts)})) {
                ids.put(row.getString("number"), row.get("id"));
            }
            for (String text : texts) {
                if (!ids.containsKey(text)) {
                    DynamicObject row = ORM.create().queryOne(form, "id,name",
                            new QFilter[] {new QFilter("name", "=", text)});
                    if (row != null) {
                        ids.put(text, row.get("id"));
                    }
                }
            }
            if (ids.isEmpty()) {
                continue;
            }
            Map<Object, DynamicObject> objects = model.loadReferenceDataBatch(
                    EntityMetadataCache.getRefEntityType(form), ids.values().toArray());
            for (Map.Entry<String, Object> id : ids.entrySet()) {
                DynamicObject o = objects.get(id.getValue());
                if (o != null) {
                    cache.put(id.getKey(), o);
                }
            }
        }
        pendingBasedatas.clear();
    }

    /**
     * Writes the JSON into the data entity: each entry's rows become new rows (OnlyEntry), with
     * their sub-entry rows.
     *
     * @param level depth of the data entity in the entity (0: the bill itself)
     */
    public void convertComplexProperty(JSONObject json, DynamicObject dataEntity, int level) {
        for (String key : ordered(json.keySet())) {
            Object value = json.get(key);
            IDataEntityProperty p = dataEntity.getDynamicObjectType().getProperty(key);
            if (ROW_NUM.equals(key)) {
                continue;
            }
            if (p instanceof EntryProp) {
                if (value instanceof JSONArray) {
                    convertEntry((EntryProp) p, (JSONArray) value, dataEntity, level);
                }
            } else {
                convertField(p, key, value, dataEntity, json.getInteger(ROW_NUM));
            }
        }
    }

    private void convertEntry(EntryProp p, JSONArray rows, DynamicObject parent, int level) {
        DynamicObjectCollection entry = parent.getDynamicObjectCollection(p.getName());
        if (!modify) {
            entry.clear();
        }
        DynamicObjectType itemType = entry.getDynamicObjectType();
        for (Object o : rows) {
            if (!(o instanceof JSONObject)) {
                continue;
            }
            JSONObject row = (JSONObject) o;
            // OnlyEntry: every imported row is a new row after the existing ones
            DynamicObject item = new DynamicObject(itemType);
            entry.add(item);
            if (itemType.getProperty("seq") != null) {
                item.set("seq", entry.size());
            }
            Integer rowNum = row.getInteger(ROW_NUM);
            if (level == 0 && rowNum != null) {
                entryRowMappingExcelRows.put(entry.size() - 1, rowNum);
            }
            convertComplexProperty(row, item, level + 1);
        }
        if (view != null) {
            view.updateView(p.getName());
        }
    }

    private void convertField(IDataEntityProperty p, String key, Object value, DynamicObject target, Integer rowNum) {
        int row = rowNum == null ? 0 : rowNum;
        if (p == null) {
            error(row, String.format("字段“%s”不存在", key));
            return;
        }
        if (checkImportable && (p instanceof PKFieldProp || "seq".equals(key) || !(p instanceof FieldProp
                || p instanceof BasedataProp))) {
            error(row, String.format("字段“%s”不允许引入", p.getDisplayName()));
            return;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return;
        }
        String text = value.toString().trim();
        try {
            if (p instanceof BasedataProp) {
                BasedataProp bp = (BasedataProp) p;
                DynamicObject ref = basedataCache.getOrDefault(bp.getBaseEntityId(), new HashMap<>()).get(text);
                if (ref == null) {
                    error(row, String.format("%s：“%s”在系统中不存在", p.getDisplayName(), text));
                    return;
                }
                target.set(key, ref);
                if (target.getDynamicObjectType().getProperty(key + "_id") != null) {
                    target.set(key + "_id", ref.getPkValue());
                }
            } else if (value instanceof Boolean || p instanceof BooleanProp) {
                target.set(key, value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text));
            } else if (p instanceof IntegerProp) {
                target.set(key, new BigDecimal(text).intValueExact());
            } else if (p instanceof LongProp || p instanceof BigIntProp) {
                target.set(key, new BigDecimal(text).longValueExact());
            } else if (p instanceof DecimalProp) {
                target.set(key, new BigDecimal(text));
            } else if (p instanceof DateTimeProp) {
                target.set(key, date(text));
            } else if (p instanceof MuliLangTextProp) {
                OrmLocaleValue locale = new OrmLocaleValue();
                locale.put(Lang.get().name(), text);
                target.set(key, locale);
            } else {
                target.set(key, text);
            }
        } catch (NumberFormatException | ArithmeticException e) {
            error(row, String.format("%s：“%s”不是有效的数字", p.getDisplayName(), text));
        } catch (ParseException e) {
            error(row, String.format("%s：“%s”不是有效的日期", p.getDisplayName(), text));
        }
    }

    private java.util.Date date(String text) throws ParseException {
        String format = option.get("dateFormat") == null ? "yyyy-MM-dd" : option.get("dateFormat").toString();
        ParseException first = null;
        for (String f : Arrays.asList(format + " HH:mm:ss", format)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f);
                sdf.setLenient(false);
                return sdf.parse(text);
            } catch (ParseException e) {
                first = first == null ? e : first;
            }
        }
        throw first;
    }

    private List<String> ordered(Set<String> keys) {
        List<String> list = new ArrayList<>();
        for (String k : dataConvertOrder) {
            if (keys.contains(k)) {
                list.add(k);
            }
        }
        for (String k : keys) {
            if (!list.contains(k)) {
                list.add(k);
            }
        }
        return list;
    }

    private void error(int rowNum, String msg) {
        contextErrorInfo.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(msg);
        if (importLogger != null) {
            importLogger.log(rowNum, msg);
        }
    }
}
