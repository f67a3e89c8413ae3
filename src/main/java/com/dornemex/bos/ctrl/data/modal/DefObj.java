/*
 * Holds a named definition object whose extra attributes, including the locale-specific alias and
 * description, live in one lazily created property map. Alias and description accessors go through
 * LangUtil on that map and use the default locale when none is given. getAliasName, which toString
 * also uses, falls back to the part of the name before the first '.'. copy overwrites the name
 * only when the source has one, then merges the source's properties over this object's.
 */
package com.dornemex.bos.ctrl.data.modal;

import com.dornemex.bos.ctrl.common.util.LangUtil;
import com.dornemex.bos.ctrl.common.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 对象
 */
public class DefObj implements IDefObj {

    /**
     * 显示名称
     */
    public static final String P_ALIAS = "alias";

    /**
     * 描述
     */
    public static final String P_DESC = "desc";

    private String name;

    /**
     * The raw map is created on the first write or the first getProperties call; read-only lookups
     * through getProperty leave it null.
     */
    private Map properties;

    public Map getProperties() {
        if (properties == null) {
            properties = new HashMap();
        }
        return properties;
    }

    /**
     * 获取指定属性
     *
     * @return
     */
    public final Object getProperty(String name) {
        if (properties == null) {
            return null;
        }
        return properties.get(name);
    }

    /**
     * 获取指定属性
     *
     * @return
     */
    public final String getStrProperty(String name) {
        // Throws ClassCastException if the stored value is not a String; a missing key or an
        // unallocated map yields null.
        return (String) getProperty(name);
    }

    public final void setProperty(String name, Object val) {
        if (properties == null) {
            properties = new HashMap();
        }
        properties.put(name, val);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return getAlias(Locale.getDefault());
    }

    public String getAlias(Locale l) {
        return (String) LangUtil.getProperty(getProperties(), P_ALIAS,
                l);
    }

    public void setAlias(String alias) {
        setAlias(alias, Locale.getDefault());
    }

    public void setAlias(String alias, Locale l) {
        LangUtil.setProperty(getProperties(), P_ALIAS, l, alias);
    }

    /**
     * 获取用于显示的名称，当alias为空时，取name中'.'前面的字符串，或者整个name
     *
     * @return
     */
    public String getAliasName() {
        // Example: with no alias and the name "order.head", the result is "order"; with the name
        // "order", the result is "order".
        String alias = getAlias();
        if (!StringUtil.isEmptyString(alias)) {
            return alias;
        }
        if (name == null) {
            // Both alias and name are absent here, so the empty or null alias is returned as it
            // is.
            return alias;
        }
        int i = name.indexOf('.');
        return i == -1 ? name : name.substring(0, i);
    }

    public String getDesc() {
        return getDesc(Locale.getDefault());
    }

    public String getDesc(Locale l) {
        return (String) LangUtil.getProperty(getProperties(), P_DESC, l);
    }

    public void setDesc(String desc) {
        setDesc(desc, Locale.getDefault());
    }

    public void setDesc(String desc, Locale l) {
        LangUtil.setProperty(getProperties(), P_DESC, l, desc);
    }

    public String toString() {
        return getAliasName();
    }

    public void copy(IDefObj obj) {
        if (obj.getName() != null) {
            setName(obj.getName());
        }
        // Source entries replace entries with the same key here; keys present only on this object
        // are kept.
        add(getProperties(), obj.getProperties());
    }

    private void add(Map out, Map in) {
        if(in==null || out==null){
            return;
        }
        int z = in.size();
        if (z == 0) {
            return;
        }
        // The entries are snapshotted into an array sized to the source's current size before they
        // are put into the target.
        Map.Entry[] ents = new Map.Entry[z];
        in.entrySet().toArray(ents);
        for (int i = 0; i < z; i++) {
            Map.Entry ent = ents[i];
            out.put(ent.getKey(), ent.getValue());
        }
    }
}
