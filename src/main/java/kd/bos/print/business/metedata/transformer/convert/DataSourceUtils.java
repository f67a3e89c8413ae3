/*
 * Static lookups over the DataSourceInfo tree, whose nodes are raw Maps with DsType, Key and Items
 * entries. getEntryDS searches inside the node found by getMainDS, while getWorkDS and findField
 * scan a single list. Each lookup returns the first match in list order, and null rather than an
 * exception when nothing fits.
 */
package kd.bos.print.business.metedata.transformer.convert;

import java.util.List;
import java.util.Map;

import kd.bos.print.business.designer.datasource.DataSourceInfo;
import kd.bos.print.business.designer.datasource.DsType;

/**
 * 在数据源树（{@link DataSourceInfo}）中查找数据源节点和字段节点。
 */
public final class DataSourceUtils {

    private DataSourceUtils() {
    }

    /**
     * 主数据源（单据或报表），没有时为 null。
     */
    public static Map getMainDS(DataSourceInfo info) {
        if (info == null) {
            return null;
        }
        for (Map node : info.getDataSource()) {
            Object dsType = node.get("DsType");
            // DsType is compared by identity, so the node must hold the enum constant itself; a
            // string "Main" does not match. Whichever of Main or Report comes first is returned.
            if (dsType == DsType.Main || dsType == DsType.Report) {
                return node;
            }
        }
        return null;
    }

    /**
     * 主数据源中的单据体（或子单据体）数据源。
     *
     * @param key    单据体标识
     * @param dsType "Entry" 或 "Subentry"；为 null 时两者皆可
     * @return 没有时为 null
     */
    public static Map getEntryDS(DataSourceInfo info, String key, String dsType) {
        Map main = getMainDS(info);
        // Only the direct children in the main node's Items are searched. Items that is not a
        // List, or a null key, gives null.
        if (main == null || key == null || !(main.get("Items") instanceof List)) {
            return null;
        }
        for (Object o : (List) main.get("Items")) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map node = (Map) o;
            Object type = node.get("DsType");
            if (!(type == DsType.Entry || type == DsType.Subentry) || !key.equals(node.get("Key"))) {
                continue;
            }
            // dsType is compared with the enum's toString. For example, "Subentry" skips an Entry
            // node with the same key and keeps searching.
            if (dsType == null || dsType.equals(type.toString())) {
                return node;
            }
        }
        return null;
    }

    /**
     * 工作流审批线路数据源，没有时为 null。
     */
    public static Map getWorkDS(DataSourceInfo info) {
        if (info == null) {
            return null;
        }
        for (Map node : info.getDataSource()) {
            if (node.get("DsType") == DsType.Approveline) {
                return node;
            }
        }
        return null;
    }

    /**
     * 节点中标识为 key 的字段（或容器）节点，没有时为 null。
     */
    public static Map findField(List items, String key) {
        if (items == null || key == null) {
            return null;
        }
        for (Object o : items) {
            // Only the given level is searched; nested Items lists are not entered.
            if (o instanceof Map && key.equals(((Map) o).get("Key"))) {
                return (Map) o;
            }
        }
        return null;
    }
}
