package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget;

import java.util.HashMap;

/**
 * Host stand-in: extra properties of a widget, by name.
 */
public class ExtProps extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public int getInt(String key, int def) {
        Object v = get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v != null) {
            try {
                return Integer.parseInt(v.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public boolean getBoolean(String key, boolean def) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v == null ? def : Boolean.parseBoolean(v.toString().trim());
    }
}
