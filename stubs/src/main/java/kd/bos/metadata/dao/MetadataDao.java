package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintFormAp;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.print.control.BaseControl;

/**
 * Host stand-in: reads and writes the design metadata of forms. A form (a business form or an
 * old-format print template) is a row of t_meta_formdesign (id, number, name, app; for a
 * template, fbasedatafield holds the id of the form it prints); its design content, where it has
 * one, is JSON in t_host_formmeta.fdata:
 * <pre>
 * {"type": "PrintMetadata",
 *  "rootAp": {"id": "ap", "paper": "A4", "paperDirection": "portrait", "width": "210mm", ...,
 *             "plugins": [{"className": "..", "type": 0, "enabled": true}]},
 *  "items": [{"type": "Label" | "Text" | "Amount" | "Image" | "DataGrid" | "LayoutColumn"
 *             | "DataRow" | "DataCell", "id": .., "parentId": .., "index": .., ...}]}
 * </pre>
 * The control types are the classes of kd.bos.metadata.print.control (see BaseControl for the
 * properties). A form without content reads as FormMetadata. Runtime and design metadata are
 * the same here.
 */
public final class MetadataDao {

    private static final String CONTROL_PACKAGE = "kd.bos.metadata.print.control.";

    private MetadataDao() {
    }

    /** The id of the form with that number (both parts of a form share it); null when none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        if (number == null) {
            return null;
        }
        return DB.query(DBRoute.meta, "SELECT fid FROM t_meta_formdesign WHERE fnumber = ?", new Object[] {number},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The number of the form with that id; null when none. */
    public static String getNumberById(String id) {
        if (id == null) {
            return null;
        }
        return DB.query(DBRoute.meta, "SELECT fnumber FROM t_meta_formdesign WHERE fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    /** The form's metadata: a PrintMetadata for an old-format template; null for an unknown id. */
    public static FormMetadata readMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        String[] row = DB.query(DBRoute.meta,
                "SELECT f.fid, f.fnumber, f.fname, f.fbizappid, f.fbasedatafield, d.fdata FROM t_meta_formdesign f"
                        + " LEFT JOIN t_host_formmeta d ON d.fid = f.fid WHERE f.fid = ?",
                new Object[] {id}, rs -> rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6)} : null);
        if (row == null) {
            return null;
        }
        JSONObject content = row[5] == null || row[5].trim().isEmpty() ? null : JSON.parseObject(row[5]);
        FormMetadata meta;
        if (content != null && "PrintMetadata".equals(content.getString("type"))) {
            meta = readPrintMetadata(content);
        } else {
            meta = new FormMetadata();
        }
        meta.setId(row[0]);
        meta.setKey(row[1]);
        meta.setName(localeString(row[2]));
        meta.setBizappId(row[3]);
        // 模板打印的表单；业务表单本身即其实体
        meta.setEntityId(row[4] != null && !row[4].isEmpty() && meta instanceof PrintMetadata ? row[4] : row[0]);
        return meta;
    }

    /**
     * Saves an old-format template: its t_meta_formdesign row (model type "PrintModel") and its
     * content, replacing those of the same id.
     */
    public static void save(PrintMetadata meta) {
        JSONObject content = new JSONObject(true);
        content.put("type", "PrintMetadata");
        content.put("rootAp", JSON.parse(JSON.toJSONString(meta.getRootAp())));
        JSONArray items = new JSONArray();
        for (BaseControl<?> item : meta.getItems()) {
            JSONObject o = (JSONObject) JSON.parse(JSON.toJSONString(item, SerializerFeature.DisableCircularReferenceDetect));
            o.put("type", item.getClass().getSimpleName());
            items.add(o);
        }
        content.put("items", items);
        DB.execute(DBRoute.meta, "DELETE FROM t_meta_formdesign WHERE fid = ?", new Object[] {meta.getId()});
        DB.execute(DBRoute.meta,
                "INSERT INTO t_meta_formdesign (fid, fnumber, fname, fmodeltype, fbizappid, fbasedatafield)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", new Object[] {meta.getId(), meta.getKey(),
                        meta.getName() == null ? null : JSON.toJSONString(meta.getName()), "PrintModel",
                        meta.getBizappId(), meta.getEntityId()});
        DB.execute(DBRoute.meta, "DELETE FROM t_host_formmeta WHERE fid = ?", new Object[] {meta.getId()});
        DB.execute(DBRoute.meta, "INSERT INTO t_host_formmeta (fid, fdata) VALUES (?, ?)",
                new Object[] {meta.getId(), content.toJSONString()});
    }

    private static PrintMetadata readPrintMetadata(JSONObject content) {
        PrintMetadata meta = new PrintMetadata();
        JSONObject ap = content.getJSONObject("rootAp");
        meta.setRootAp(ap == null ? new PrintFormAp() : bind(ap, PrintFormAp.class));
        List<BaseControl<?>> items = new ArrayList<>();
        JSONArray array = content.getJSONArray("items");
        if (array != null) {
            for (Object o : array) {
                JSONObject item = (JSONObject) o;
                String type = item.getString("type");
                Class<?> cls;
                try {
                    cls = Class.forName(CONTROL_PACKAGE + type);
                } catch (ClassNotFoundException e) {
                    throw new KDBizException("打印模板控件类型不支持：" + type);
                }
                items.add((BaseControl<?>) bind(item, cls));
            }
        }
        meta.setItems(items);
        return meta;
    }

    /**
     * The bean of a JSON object; a multi-language property may be given as one plain text (the
     * text for every language).
     */
    private static <T> T bind(JSONObject o, Class<T> cls) {
        for (java.lang.reflect.Method m : cls.getMethods()) {
            if (m.getName().startsWith("set") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == LocaleString.class) {
                String name = Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4);
                Object v = o.get(name);
                if (v != null && !(v instanceof java.util.Map)) {
                    JSONObject texts = new JSONObject();
                    texts.put(LocaleString.GLANG, v.toString());
                    o.put(name, texts);
                }
            }
        }
        return o.toJavaObject(cls);
    }

    private static LocaleString localeString(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.startsWith("{")) {
            LocaleString ls = new LocaleString();
            for (java.util.Map.Entry<String, Object> e : JSON.parseObject(t).entrySet()) {
                ls.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
            return ls;
        }
        return new LocaleString(text);
    }
}
