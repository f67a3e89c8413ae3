/*
 * Lists, per data source, the fields an old print template binds that the printed entity does not
 * define. Each bound control is resolved to a data source: its own, else the enclosing grid's,
 * else the main form. The field is stripped of that source prefix and its first segment is looked
 * up on the header or entry type. Results keep template item order and drop duplicates.
 */
package kd.bos.print.validation;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.DataCell;
import kd.bos.metadata.print.control.DataGrid;
import kd.bos.metadata.print.control.DataRow;

/**
 * 旧模板字段扫描：找出模板绑定、而所打印的实体（表头或分录）上没有的字段，即由打印插件赋值的自定义字段。
 */
public class FieldScanner {

    private final PrintMetadata printMeta;

    public FieldScanner(PrintMetadata printMeta) {
        this.printMeta = printMeta;
    }

    /**
     * 自定义字段
     *
     * @return 数据源（主实体标识或分录标识） -> 该数据源上的自定义字段
     */
    public Map<String, Set<String>> scanCustomFields() {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        String formNumber = MetadataDao.getNumberById(printMeta.getEntityId());
        // An entity id with no form number gives an empty map.
        if (formNumber == null) {
            return result;
        }
        MainEntityType main = EntityMetadataCache.getDataEntityType(formNumber);
        for (BaseControl<?> item : printMeta.getItems()) {
            // Grids themselves, unbound controls and controls bound to anything but a field are
            // skipped; a null bind type counts as a field binding.
            if (item instanceof DataGrid || item.getBindField() == null || item.getBindField().trim().isEmpty()) {
                continue;
            }
            if (item.getBindType() != null && !"field".equals(item.getBindType())) {
                continue;
            }
            String ds = dataSourceKey(item);
            // 表格单元格及其中的控件取表格的数据源
            if (ds == null) {
                ds = gridDataSource(item);
            }
            if (ds == null) {
                ds = formNumber;
            }
            String field = item.getBindField().trim();
            // E.g. source "billentry" with binding "billentry.price" checks "price"; a binding
            // without the prefix is checked as written.
            if (field.startsWith(ds + ".")) {
                field = field.substring(ds.length() + 1);
            }
            DynamicObjectType type = ds.equals(formNumber) ? main : main.getAllEntities().get(ds);
            String first = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
            // Only the first segment is checked, so "customer.name" counts as present when
            // "customer" exists. A source that is neither the form nor one of its entities marks
            // every field bound to it as custom.
            if (type == null || type.getProperty(first) == null) {
                result.computeIfAbsent(ds, k -> new LinkedHashSet<>()).add(field);
            }
        }
        return result;
    }

    private String gridDataSource(BaseControl<?> item) {
        BaseControl<?> c = item;
        // Walks up from the control through cells and rows to a grid, at most ten levels. E.g.
        // text, cell, row, grid returns the grid's source at depth 3; any other ancestor type
        // stops the walk with null.
        for (int depth = 0; c != null && depth < 10; depth++) {
            if (c instanceof DataGrid) {
                return dataSourceKey(c);
            }
            if (!(c instanceof DataCell) && !(c instanceof DataRow) && c != item) {
                return null;
            }
            c = c.getParentId() == null ? null : printMeta.getItem(c.getParentId());
        }
        return null;
    }

    private static String dataSourceKey(BaseControl<?> c) {
        String ds = c.getDataSource();
        if (ds == null || ds.trim().isEmpty()) {
            return null;
        }
        ds = ds.trim();
        // A JSON object data source yields its "key" value, which may be null; a plain string is
        // used trimmed.
        if (ds.startsWith("{")) {
            JSONObject o = JSON.parseObject(ds);
            return o.getString("key");
        }
        return ds;
    }
}
