/*
 * Converts print templates and other objects to and from JSON with fastjson. A PrintMetadata takes
 * its own path: pages and paper are removed from the parsed object and the rest is bound normally.
 * Each control is then rebuilt by toControl as the class its "type" resolves to, and fields
 * carrying the annotation get a LocaleValue whose per-language entries are re-parsed into the
 * annotation's target class. The static block runs on first use of the class and registers the
 * LocaleValue reader on fastjson's global configuration, so it also applies to other parses that
 * use that configuration.
 */
package kd.bos.print.api.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.ControlField;

/**
 * 模板 JSON 序列化. A template's controls are read back as the class their "type" names (a class of
 * kd.bos.print.api.metedata.control or its sub-packages), and a property marked @ControlField gets
 * its per-language values typed as the annotation's target.
 */
public class SerializeUtils {

    /**
     * Joined with a sub-package and the control's "type"; the trailing dot makes the concatenation
     * a full class name.
     */
    private static final String CONTROL_PACKAGE = "kd.bos.print.api.metedata.control.";
    /**
     * Searched in this order, so a class in the base package wins over a same-named one in a
     * sub-package.
     */
    private static final String[] CONTROL_SUB_PACKAGES = {"", "grid.layoutgrid.", "grid.datagrid."};

    static {
        // a language map is a LocaleValue, which fastjson's map reader cannot type
        ParserConfig.getGlobalInstance().putDeserializer(LocaleValue.class, new LocaleValue.Reader());
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        // Only the exact PrintMetadata class takes the control-aware path; any other class,
        // subclasses included, goes through plain fastjson binding.
        if (PrintMetadata.class.equals(clazz)) {
            return (T) toMetadata(JSON.parseObject(json));
        }
        return JSON.parseObject(json, clazz);
    }

    private static PrintMetadata toMetadata(JSONObject json) {
        // Removing pages and paper before binding stops fastjson from mapping raw control objects
        // onto the declared types; the parsed object is local, so the removal affects nothing
        // outside.
        JSONArray pages = (JSONArray) json.remove("pages");
        JSONObject paper = (JSONObject) json.remove("paper");
        PrintMetadata metadata = json.toJavaObject(PrintMetadata.class);
        if (paper != null) {
            // The cast throws ClassCastException if the paper's "type" resolves to a class other
            // than Paper.
            metadata.setPaper((kd.bos.print.api.metedata.control.Paper) toControl(paper));
        }
        // Missing pages give an empty list rather than null; each page must be a JSON array of
        // JSON objects, or the casts below throw.
        List<List<Control>> pageList = new ArrayList<>();
        if (pages != null) {
            for (Object page : pages) {
                List<Control> controls = new ArrayList<>();
                for (Object control : (JSONArray) page) {
                    controls.add(toControl((JSONObject) control));
                }
                pageList.add(controls);
            }
        }
        metadata.setPages(pageList);
        return metadata;
    }

    private static Control toControl(JSONObject json) {
        Class<? extends Control> type = controlClass(json.getString("type"));
        Control control = json.toJavaObject(type);
        // Walks from the resolved class up through its superclasses, stopping before Object, so
        // annotated fields declared in parent classes are handled too.
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ControlField mark = field.getAnnotation(ControlField.class);
                // Only a JSON object is treated as a language map; a missing, string or array
                // value keeps whatever toJavaObject already bound.
                if (mark == null || !(json.get(field.getName()) instanceof JSONObject)) {
                    continue;
                }
                JSONObject values = json.getJSONObject(field.getName());
                LocaleValue<Object> typed = new LocaleValue<>();
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    // Each entry is serialized back to text and parsed as the annotation's target,
                    // so {"zh_CN":{...},"en_US":{...}} becomes a LocaleValue with two target-typed
                    // entries, replacing the value toJavaObject set.
                    typed.put(value.getKey(), JSON.parseObject(JSON.toJSONString(value.getValue()), mark.target()));
                }
                try {
                    // Needed because annotated fields may be private; an access failure is
                    // rethrown unchecked.
                    field.setAccessible(true);
                    field.set(control, typed);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return control;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Control> controlClass(String type) {
        // Returns the first candidate that loads; for type "Label" it tries the base package, then
        // grid.layoutgrid., then grid.datagrid.
        for (String sub : CONTROL_SUB_PACKAGES) {
            try {
                return (Class<? extends Control>) Class.forName(CONTROL_PACKAGE + sub + type);
            } catch (ClassNotFoundException e) {
                // next sub-package
            }
        }
        // An unknown type falls back to the base Control class, so only properties declared on
        // Control are bound.
        return Control.class;
    }
}
