package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;

/**
 * Host stand-in: the grid of an entry. Its columns are the edit controls of the entry's fields;
 * its rows are the model's entry rows, sent to the client a page at a time (EntryData).
 */
public class EntryGrid extends AbstractGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The rows the user selected (indexes from 0). */
    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    /** The grid's columns: the edit controls of the entry's fields (created on first use). */
    @Override
    public List<Control> getItems() {
        if (items.isEmpty() && view != null && getModel() != null) {
            EntityType entry = getModel().getDataEntityType().getAllEntities().get(getEntryKey());
            if (entry != null) {
                for (IDataEntityProperty p : entry.getProperties()) {
                    Control c = p instanceof EntryProp ? null : view.getControl(p.getName());
                    if (c != null) {
                        items.add(c);
                    }
                }
            }
        }
        return items;
    }

    /** The user clicks (or double-clicks) a row. */
    public void rowClick(int row, boolean doubleClick) {
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            if (doubleClick) {
                l.entryRowDoubleClick(e);
            } else {
                l.entryRowClick(e);
            }
        }
    }

    /**
     * The rows from startIndex (inclusive) to endIndex (exclusive) as the client gets them: each
     * row a list of the columns' values, base data as {number, name} (several: a list of them),
     * a range control as "start,end".
     */
    public EntryData getEntryData(int batchSize, int startIndex, int endIndex, int curPage, int pageRows,
            int pageIndex, Boolean isExport) {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        int end = Math.min(endIndex, rows.size());
        int start = Math.min(Math.max(startIndex, 0), end);
        EntityType entry = getModel().getDataEntityType().getAllEntities().get(getEntryKey());
        Map<String, Integer> dataIndex = new LinkedHashMap<>();
        List<Control> columns = new ArrayList<>();
        boolean qtyColumn = false;
        for (Control c : getItems()) {
            dataIndex.put(c.getKey(), columns.size());
            columns.add(c);
            qtyColumn |= entry.getProperty(fieldKey(c)) instanceof QtyProp;
        }
        List<Object> pageRowsData = new ArrayList<>();
        DynamicObject[] entities = new DynamicObject[end - start];
        for (int i = start; i < end; i++) {
            DynamicObject row = rows.get(i);
            entities[i - start] = row;
            List<Object> values = new ArrayList<>();
            for (Control c : columns) {
                values.add(cellValue(row, c));
            }
            pageRowsData.add(values);
        }
        if (qtyColumn) {
            // with a quantity column each row has its control properties ("cprop"); here no row
            // has a unit format of its own (no material), so their fmtinfo is empty
            dataIndex.put("cprop", columns.size());
            for (Object values : pageRowsData) {
                ((List<Object>) values).add(Collections.singletonMap("fmtinfo", new HashMap<>()));
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rows", pageRowsData);
        data.put("dataindex", dataIndex);
        return new EntryData(data, start, end, fmtInfo(entry, columns, entities), entities);
    }

    /**
     * The format of each amount column's currency ("cs" its number, "ap" / "pp" its fields
     * amtprecision / priceprecision) and of each quantity column's unit ("ps" its field
     * precision): a currency or unit field of the rows under each one's number in "currencyfmt"
     * or "unitfmt", a field of the bill under the field's key in "colfmt". With an amount column
     * the grid also sends the user's main currency format ("_MainCurrency_" in "colfmt"), which
     * an amount takes when it has no currency, or its row leaves the currency empty.
     */
    private Map<String, Object> fmtInfo(EntityType entry, List<Control> columns, DynamicObject[] entities) {
        Map<String, Object> colfmt = new HashMap<>();
        Map<Object, Object> currencyfmt = new HashMap<>();
        Map<Object, Object> unitfmt = new HashMap<>();
        for (Control c : columns) {
            IDataEntityProperty p = entry.getProperty(fieldKey(c));
            String control = p instanceof AmountProp || p instanceof QtyProp ? ((DecimalProp) p).getControlPropName() : null;
            Map<Object, Object> byNumber = p instanceof QtyProp ? unitfmt : currencyfmt;
            if (control != null && entry.getProperty(control) != null) {
                for (DynamicObject row : entities) {
                    if (row.get(control) instanceof DynamicObject) {
                        byNumber.put(text(row.getDynamicObject(control), "number"), fmt(row.getDynamicObject(control), p));
                    }
                }
            } else if (control != null && getModel().getValue(control) instanceof DynamicObject) {
                colfmt.put(control, fmt((DynamicObject) getModel().getValue(control), p));
            }
            if (p instanceof AmountProp) {
                colfmt.computeIfAbsent("_MainCurrency_", k -> FmtInfoUtils.getMainCurrencyFmt());
            }
        }
        Map<String, Object> fmtInfo = new HashMap<>();
        fmtInfo.put("colfmt", colfmt);
        fmtInfo.put("currencyfmt", currencyfmt);
        fmtInfo.put("unitfmt", unitfmt);
        return fmtInfo;
    }

    private static Map<String, Object> fmt(DynamicObject currencyOrUnit, IDataEntityProperty p) {
        Map<String, Object> fmt = new HashMap<>();
        if (p instanceof QtyProp) {
            fmt.put("ps", currencyOrUnit.getInt("precision"));
            return fmt;
        }
        fmt.put("cs", text(currencyOrUnit, "number"));
        fmt.put("ap", currencyOrUnit.getInt("amtprecision"));
        fmt.put("pp", currencyOrUnit.getInt("priceprecision"));
        return fmt;
    }

    private static Object cellValue(DynamicObject row, Control c) {
        if (c instanceof DateRangeEdit) {
            DateRangeEdit d = (DateRangeEdit) c;
            return text(row, d.getStartDateFieldKey()) + "," + text(row, d.getEndDateFieldKey());
        }
        if (c instanceof TimeRangeEdit) {
            TimeRangeEdit t = (TimeRangeEdit) c;
            return text(row, t.getStartTimeFieldKey()) + "," + text(row, t.getEndTimeFieldKey());
        }
        String key = fieldKey(c);
        IDataEntityProperty prop = row.getDataEntityType().getProperty(key);
        if (prop == null) {
            return null;
        }
        Object v = row.get(key);
        if (prop instanceof BasedataProp) {
            return v instanceof DynamicObject ? ref((DynamicObject) v) : null;
        }
        if (prop instanceof MulBasedataProp && v instanceof Collection) {
            List<Object> refs = new ArrayList<>();
            for (Object link : (Collection<?>) v) {
                Object ref = link instanceof DynamicObject ? ((DynamicObject) link).get("fbasedataid") : null;
                if (ref instanceof DynamicObject) {
                    refs.add(ref((DynamicObject) ref));
                }
            }
            return refs;
        }
        return v;
    }

    private static String fieldKey(Control c) {
        return c instanceof FieldEdit ? ((FieldEdit) c).getFieldKey() : c.getKey();
    }

    private static Object[] ref(DynamicObject obj) {
        return new Object[] {text(obj, "number"), text(obj, "name")};
    }

    private static String text(DynamicObject row, String key) {
        Object v = key == null || row.getDataEntityType().getProperty(key) == null ? null : row.get(key);
        return v == null ? "" : v.toString();
    }
}
