package host.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * Host stand-in: the query service ("QueryService") that serves a list's data to web export
 * requests. A list hands over what to export under an export id: a row of the host table
 * t_host_exportdata with the form, the bills' primary keys (a JSON array, in list order) and the
 * list's field keys (comma separated). Bills are read whole and given as JSON: base data as
 * {id, number, name}, combos by item name, dates as text, decimals at their field's scale.
 */
public class QueryService {

    private static Object[] exportData(String exportId, String formId) {
        return DB.query(DBRoute.basedata, "SELECT fpkids, ffields FROM t_host_exportdata WHERE fexportid = ? AND fformid = ?",
                new Object[] {exportId, formId}, rs -> rs.next() ? new Object[] {rs.getString(1), rs.getString(2)}
                        : new Object[] {null, null});
    }

    private static List<Object> pkIds(String exportId, String formId) {
        String json = (String) exportData(exportId, formId)[0];
        return json == null ? new ArrayList<>() : JSON.parseArray(json);
    }

    /** The bills of page pageIndex (from 0) with pageSize bills a page, in list order. */
    private static List<DynamicObject> page(String formId, List<Object> pkIds, int pageIndex, int pageSize) {
        int from = Math.min(pkIds.size(), pageIndex * pageSize);
        List<Object> ids = pkIds.subList(from, Math.min(pkIds.size(), from + pageSize));
        List<DynamicObject> bills = new ArrayList<>();
        if (ids.isEmpty()) {
            return bills;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        DynamicObject[] loaded = ORM.create().load(formId, new QFilter[] {new QFilter(type.getPrimaryKey().getName(),
                "in", ids)}, null, 0);
        for (Object id : ids) {
            for (DynamicObject o : loaded) {
                if (String.valueOf(o.getPkValue()).equals(String.valueOf(id))) {
                    bills.add(o);
                }
            }
        }
        return bills;
    }

    /**
     * A page of the bills: {"data": [bill JSON], "attachPkIds": [pk, or null when the bill has no
     * attachments], "hasNextPage"}. fields: the export format's field keys (all are given).
     */
    public String getExportData(String exportId, String formId, String fields, int pageIndex, int pageSize) {
        List<Object> pkIds = pkIds(exportId, formId);
        JSONArray data = new JSONArray();
        JSONArray attachPkIds = new JSONArray();
        List<DynamicObject> bills = page(formId, pkIds, pageIndex, pageSize);
        java.util.Set<Object> withAttachments = AttachmentServiceHelper.filterExistAttachmentByExport(formId,
                new java.util.HashSet<>(Arrays.asList(bills.stream().map(DynamicObject::getPkValue).toArray())));
        for (DynamicObject bill : bills) {
            data.add(toJson(bill));
            attachPkIds.add(withAttachments.contains(bill.getPkValue()) ? bill.getPkValue() : null);
        }
        JSONObject result = new JSONObject(true);
        result.put("data", data);
        result.put("attachPkIds", attachPkIds);
        result.put("hasNextPage", (pageIndex + 1) * pageSize < pkIds.size());
        return result.toJSONString();
    }

    /**
     * A page of the list's rows: {"ListFieldCaptions": "[{key, caption}]" (a JSON text), "Data":
     * [[values in caption order]], "hasNextPage"}. A bill gives one row per row of the entry that
     * holds a listed field (one row when none does). firstPage: whether the captions are wanted.
     */
    public String getExportDataByList(String exportId, String formId, boolean firstPage, int pageIndex, int pageSize) {
        Object[] export = exportData(exportId, formId);
        List<Object> pkIds = export[0] == null ? new ArrayList<>() : JSON.parseArray((String) export[0]);
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<String> keys = new ArrayList<>();
        for (String key : (export[1] == null ? "" : (String) export[1]).split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        String entry = null;
        JSONArray captions = new JSONArray();
        for (String key : keys) {
            String head = key.split("\\.")[0];
            IDataEntityProperty p = type.getAllFields().get(head);
            if (p != null && p.getParent() != type && entry == null) {
                entry = p.getParent().getName();
            }
            JSONObject caption = new JSONObject(true);
            caption.put("key", key);
            caption.put("caption", p == null ? key : p.getDisplayName().toString() + subCaption(p, key));
            captions.add(caption);
        }
        JSONArray data = new JSONArray();
        for (DynamicObject bill : page(formId, pkIds, pageIndex, pageSize)) {
            JSONObject json = toJson(bill);
            JSONArray rows = entry == null ? null : json.getJSONArray(entry);
            List<JSONObject> lines = new ArrayList<>();
            if (rows == null || rows.isEmpty()) {
                lines.add(new JSONObject());
            } else {
                for (int i = 0; i < rows.size(); i++) {
                    lines.add(rows.getJSONObject(i));
                }
            }
            for (JSONObject line : lines) {
                JSONArray values = new JSONArray();
                for (String key : keys) {
                    Object v = value(line, key);
                    values.add(v != null ? v : value(json, key));
                }
                data.add(values);
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("ListFieldCaptions", captions.toJSONString());
        result.put("Data", data);
        result.put("hasNextPage", (pageIndex + 1) * pageSize < pkIds.size());
        return result.toJSONString();
    }

    /**
     * The attachments of a page of the bills: {"attachs": [[{pkId, name, url}] per bill that has
     * attachments], "billCount": bills in the page}.
     */
    public String getExportAttachment(String exportId, String formId, int pageIndex, int pageSize) {
        List<DynamicObject> bills = page(formId, pkIds(exportId, formId), pageIndex, pageSize);
        JSONArray attachs = new JSONArray();
        for (DynamicObject bill : bills) {
            JSONArray files = new JSONArray();
            for (Map<String, Object> att : AttachmentServiceHelper.getAttachmentsByExport(formId, bill.getPkValue())) {
                JSONObject file = new JSONObject(true);
                file.put("pkId", bill.getPkValue());
                file.put("name", att.get("name"));
                file.put("url", att.get("url"));
                files.add(file);
            }
            attachs.add(files);
        }
        JSONObject result = new JSONObject(true);
        result.put("attachs", attachs);
        result.put("billCount", bills.size());
        return result.toJSONString();
    }

    /** Forgets what was handed over under the export id. */
    public void releaseExportData(String exportId, String formId) {
        DB.execute(DBRoute.basedata, "DELETE FROM t_host_exportdata WHERE fexportid = ? AND fformid = ?",
                new Object[] {exportId, formId});
    }

    /** ".名称" for "customer.name": the caption of the referenced property a key names, else "". */
    private static String subCaption(IDataEntityProperty p, String key) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            return "";
        }
        String rest = key.substring(dot + 1);
        IDataEntityProperty ref = p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null
                ? EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()).getAllFields().get(rest)
                : null;
        return "." + (ref == null ? rest : ref.getDisplayName().toString());
    }

    private static Object value(JSONObject obj, String key) {
        if (obj.containsKey(key)) {
            return obj.get(key);
        }
        int dot = key.indexOf('.');
        Object sub = dot < 0 ? null : obj.get(key.substring(0, dot));
        return sub instanceof JSONObject ? value((JSONObject) sub, key.substring(dot + 1)) : null;
    }

    /** The object as JSON, entries as arrays, with the values users read. */
    private static JSONObject toJson(DynamicObject o) {
        DynamicObjectType type = o.getDynamicObjectType();
        JSONObject json = new JSONObject(true);
        json.put("id", o.getPkValue());
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = o.get(p.getName());
            if (p == type.getPrimaryKey() || v == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                json.put(p.getName(), rows);
            } else if (p instanceof MulBasedataProp) {
                JSONArray refs = new JSONArray();
                for (DynamicObject link : (DynamicObjectCollection) v) {
                    Object ref = link.get("fbasedataid");
                    if (ref instanceof DynamicObject) {
                        refs.add(ref((DynamicObject) ref));
                    }
                }
                json.put(p.getName(), refs);
            } else if (p instanceof BasedataProp && v instanceof DynamicObject) {
                json.put(p.getName(), ref((DynamicObject) v));
            } else if (p instanceof ComboProp) {
                json.put(p.getName(), ListDataExporter.comboName((ComboProp) p, v.toString()));
            } else if (v instanceof Date) {
                json.put(p.getName(), new SimpleDateFormat(p instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss")
                        .format((Date) v));
            } else if (p instanceof DecimalProp && v instanceof BigDecimal) {
                json.put(p.getName(), ((BigDecimal) v).setScale(((DecimalProp) p).getScale(), BigDecimal.ROUND_HALF_UP));
            } else if (v instanceof ILocaleString) {
                json.put(p.getName(), v.toString());
            } else if (!(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                json.put(p.getName(), v);
            }
        }
        return json;
    }

    private static JSONObject ref(DynamicObject ref) {
        JSONObject json = new JSONObject(true);
        json.put("id", ref.getPkValue());
        for (String name : new String[] {"number", "name"}) {
            if (ref.getDynamicObjectType().getProperty(name) != null && ref.get(name) != null) {
                json.put(name, ref.get(name).toString());
            }
        }
        return json;
    }
}
