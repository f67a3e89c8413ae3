/*
 * Converts the data-source binding of a print control into the target control's data source, bind
 * field, data-source type and bind text. dsConvert is the entry point. Data grids are resolved
 * from a JSON or plain data-source string; other controls go to dsHandler when they carry a data
 * source and to textHandler otherwise. The helpers read a DataSourceInfo from the ctx map under
 * "dataSourceInfo", use "dataBaseInfo" as a key prefix and "refDS" plus a key for reference
 * sources, and look up main, entry and field maps with find. Bind text is built as "=$" followed
 * by dot-separated names.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.DataGrid;
import kd.bos.metadata.print.control.Image;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.BaseDsControl;
import kd.bos.print.business.designer.datasource.DataSourceInfo;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;
import kd.bos.print.business.metedata.transformer.convert.ConvertConstants;
import kd.bos.print.business.metedata.transformer.convert.DataSourceUtils;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 基础数据源元数据转换
 */
public abstract class BaseDsControlConverter<S extends BaseControl, T extends BaseDsControl> extends BaseControlConverter<S, T> {
    /**
     * Maps the numeric "type" code found in a JSON data-source string to a type name. Any code not
     * listed here yields null, which sends it to the non-main branches of the callers.
     */
    public static final Map<String, String> dsMapper = new HashMap(4);
    static {
        dsMapper.put("1", "Main");
        dsMapper.put("2", "Entry");
        dsMapper.put("3", "Subentry");
        dsMapper.put("9", "Ref");
    }
    /**
     * 数据源数据转换
     *
     * @param source
     * @param convertResult
     * @param ctx
     * @return
     */
    protected ConvertResult<T> dsConvert(S source, ConvertResult<T> convertResult, Map ctx) {
        BaseDsControl target = convertResult.getTarget();
        // An image whose target already has a bind field gets an empty data source and returns at
        // once, skipping all grid and field resolution.
        if (source instanceof Image && convertResult.getTarget().getBindField() != null) {
            target.setDataSource("");
            return convertResult;
        }

        if (source instanceof DataGrid) {
            DataSourceInfo dataSourceInfo = (DataSourceInfo) ctx.get("dataSourceInfo");
            List<Map> dlist = dataSourceInfo.getDataSource();
            // Finds the main source by comparing the toString of each entry's "DsType" with
            // "Main"; find returns an empty map when nothing matches.
            Map mainDS = find("DsType", "Main", dlist);
            if (((DataGrid) source).getDataSource() != null) {
                if (ConversionUtils.isJSONValid(((DataGrid) source).getDataSource())) {
                    JSONObject jsonObject = JSON.parseObject(((DataGrid) source).getDataSource());
                    String ds = jsonObject.getString("key");
                    // For example, type "2" becomes "Entry".
                    String dsType = dsMapper.get(jsonObject.getString("type"));
                    if ("Main".equals(dsType)) {
                        target.setDataSource(ds);
                    } else {
                        // Non-main grids get the key prefixed with the main key, so main "bill"
                        // and key "entry1" give "bill.entry1". Unmapped type codes also take this
                        // path.
                        String mainds = (String) mainDS.get("Key");
                        ds = mainds + "." + jsonObject.getString("key");
                        target.setDataSource(ds);
                        Map entryMap = DataSourceUtils.getEntryDS(dataSourceInfo, jsonObject.getString("key"), dsType);
                        // Bind text is replaced by the entry name only when getEntryDS finds that
                        // entry.
                        if (entryMap != null) {
                            String entryName = (String) entryMap.get("Name");

                            target.setBindText(new LocaleValue(entryName));
                        }
                    }
                } else {
                    // A data source that is not valid JSON is copied unchanged.
                    String ds = ((DataGrid) source).getDataSource();
                    target.setDataSource(ds);
                }
            } else if (source instanceof DataGrid) {
                // A grid with no data source is rejected with KDBizException instead of being
                // converted.
                throw new KDBizException("error datagrid datasource is null");
            }
        } else {
            if (source.getDataSource() != null) {
                dsHandler(source, convertResult, ctx);
            } else {
                textHandler(source, convertResult, ctx);
            }
        }

        return convertResult;
    }

    /**
     * Matches only entries whose "DsType" value is a DsType instance with the given code, unlike
     * find's string comparison. The loop does not stop at a match, so the last match wins. Returns
     * null when nothing matches and an empty map if iteration throws.
     */
    private Map findDsType(List<Map> items, String dsTyep) {
        Map dsTypeMap = null;
        try {
            for (Map map : items) {
                Object source = map.get("DsType");
                if (source instanceof DsType) {
                    DsType dsType = (DsType) source;
                    if (dsTyep.equals(dsType.getCode())) {
                        dsTypeMap = map;
                    }
                }
            }
            return dsTypeMap;
        } catch (Exception ex) {
            return Collections.emptyMap();
        }
    }

    /**
     * Sets the bind field. The type becomes Main when the key is among the main source's "Items"
     * and Entry otherwise. Nothing is set when no main source or no Items list is found.
     */
    private void getNewBindField(T target, String field, Map ctx) {
        DataSourceInfo dataSourceInfo = (DataSourceInfo) ctx.get("dataSourceInfo");
        List<Map> dlist = dataSourceInfo.getDataSource();
        Map main = findDsType(dlist, "Main");
        if (main != null) {
            Object mainValue = main.get("Items");
            if (mainValue != null) {
                List items = (List) mainValue;
                Map map = find("Key", field, items);
                target.setBindField(field);

                // find 未找到时返回空 Map
                if (map == null || map.isEmpty()) {
                    target.setDsType(DsType.Entry.getCode());
                } else {
                    target.setDsType(DsType.Main.getCode());
                }

            }

        }
    }

    /**
     * 数据源转换
     *
     * @param source
     * @param convertResult
     * @param ctx
     */
    private void dsHandler(S source, ConvertResult<T> convertResult, Map ctx) {
        T target = convertResult.getTarget();
        String bindType = source.getBindType();
        // Combination and custom bindings are replaced by placeholder text and return before the
        // data source is parsed at all.
        if ("combination".equals(bindType)) {
            target.setBindText(new LocaleValue("暂不支持组合"));
            return;
        }
        if ("custom".equals(bindType)) {
            target.setBindText(new LocaleValue("暂不支持自定义"));
            return;
        }
        // A JSON data source is resolved only for "field" bindings with a bind field; anything
        // else becomes an unbound text control.
        if (ConversionUtils.isJSONValid(source.getDataSource())) {
            if ("field".equals(bindType) && source.getBindField() != null) {
                setDataSourceByJson(source, target, ctx);
            } else {
                dsConvertByText(source, target);
                return;
            }
        } else {
            if (source.getBindField() != null) {
                // "Main" is only a first value: setDsBindText and the branches below may overwrite
                // it with Entry, Subentry, Approveline or a value from getNewBindField.
                target.setDsType("Main");
                String ds = source.getDataSource();
                setDsBindText(source, target, ctx);
                if ("workflow.approveline".equals(ds)) {
                    DataSourceInfo dataSourceInfo = (DataSourceInfo) ctx.get("dataSourceInfo");
                    Map map = DataSourceUtils.getWorkDS(dataSourceInfo);
                    // With no workflow source, only placeholder text is set; the data source keeps
                    // the value from setDsBindText.
                    if (map == null) {
                        target.setBindText(new LocaleValue("工作流没有数据"));
                    } else {

                        List dlist = dataSourceInfo.getDataSource();
                        Map mainDS = null;
                        mainDS = find("DsType", "Main", dlist);
                        target.setDsType("Approveline");
                        List<Map> list = (List<Map>) map.get("Items");
                        Map field = DataSourceUtils.findField(list, source.getBindField());
                        String mainds = (String) mainDS.get("Key");
                        // Bind text is the main source name, fixed workflow and approve-line
                        // segments, then the field's name from the workflow items.
                        String name = "=$" + mainDS.get("Name") + ".工作流.审批线路." + field.get("Name");
                        target.setBindField(source.getBindField());
                        target.setDataSource(mainds + ".workflow.approveline");
                        target.setBindText(new LocaleValue(name));
                    }
                } else {
                    // A dotted field path is kept as given. A single field name is reclassified by
                    // getNewBindField, which overrides the type set by setDsBindText.
                    if (source.getBindField().contains(".") == false) {
                        getNewBindField(target, source.getBindField(), ctx);
                    } else {
                        target.setBindField(source.getBindField());

                    }

                }

            } else {
                dsConvertByText(source, target);
                return;
            }
        }
    }

    /**
     * 根据文本转换
     *
     * @param source
     * @param convertResult
     * @param ctx
     */
    private void textHandler(S source, ConvertResult<T> convertResult, Map ctx) {
        T target = convertResult.getTarget();
        // Clears any binding; the bind text comes from the source's bind text, or the blank locale
        // string when it is null.
        dsConvertByText(source, target);
        // 设置单独文本
        target.setBindText(ConversionUtils.getNameByLocaleString(
                Optional.ofNullable(source.getBindText())
                        .orElse(ConvertConstants.LOCALE_STRING_BLANK)
        ));
    }


    private void setDataSourceByJson(S source, T target, Map ctx) {
        DataSourceInfo dataSourceInfo = (DataSourceInfo) ctx.get("dataSourceInfo");
        // Binds first to the raw key and mapped type with text "=$" plus the control name; the
        // branches below refine this by type.
        target.setBindField(source.getBindField());
        String bindText = "=$" + source.getName().getLocaleValue();
        target.setBindText(new LocaleValue(bindText));
        JSONObject jsonObject = JSON.parseObject(source.getDataSource());
        String ds = jsonObject.getString("key");
        String dsType = dsMapper.get(jsonObject.getString("type"));
        List<Map> dlist = dataSourceInfo.getDataSource();
        Map mainDS = null;
        mainDS = find("DsType", "Main", dlist);

        target.setDsType(dsType);
        target.setDataSource(ds);

        // Entries and subentries get the "dataBaseInfo" prefix and text
        // "=$Main.Entry.ControlName", built from the main and entry names.
        if ("Entry".equals(dsType) || "Subentry".equals(dsType)) {
            ds = getDS(ds,ctx);
            target.setDataSource(ds);
            Map entry = DataSourceUtils.getEntryDS(dataSourceInfo, jsonObject.getString("key"), dsType);
            String bindText1 = "=$" + mainDS.get("Name") + "." + entry.get("Name") + "." + source.getName().getLocaleValue();
            target.setBindText(new LocaleValue(bindText1));
        } else {
            // Code "4" is not in dsMapper, so dsType is null here; it is treated as the workflow
            // approve line.
            if ("4".equals(jsonObject.getString("type"))) {
                Map workDS = DataSourceUtils.getWorkDS(dataSourceInfo);
                if (workDS == null) {
                    target.setBindText(new LocaleValue("本模板不支持工作流"));
                    target.setDataSource("");
                    target.setBindField("");
                } else {
                    String mainds = (String) mainDS.get("Key");
                    target.setDataSource(mainds + ".workflow.approveline");
                    target.setDsType("Approveline");
                }
            } else if ("Ref".equals(dsType)) {
                // A reference source reads its own DataSourceInfo from ctx under "refDS" plus the
                // key, and the text uses that source's main name.
                DataSourceInfo refDataSourceInfo = (DataSourceInfo) ctx.get("refDS" + ds);
                target.setDataSource(ds);
                Map entryMap = DataSourceUtils.getMainDS(refDataSourceInfo);
                String entryName = (String) entryMap.get("Name");
                bindText = "=$" + entryName + "." + source.getName().getLocaleValue();
                target.setBindText(new LocaleValue(bindText));


            } else {
                // Remaining types are treated as main fields: "=$MainName.ControlName".
                bindText = "=$" + mainDS.get("Name") + "." + source.getName().getLocaleValue();
                target.setBindText(new LocaleValue(bindText));

            }

        }
    }

    /**
     * Prefixes the key with the ctx value "dataBaseInfo", e.g. "db" and "entry1" give "db.entry1".
     */
    private String getDS(String source, Map ctx) {
        String numberById = (String) ctx.get("dataBaseInfo");
        source = numberById + "." + source;
        return source;
    }

    /**
     * 根据文本信息转换数据源。即转换为非绑定类型的控件。
     *
     * @param source
     * @param target
     */
    private void dsConvertByText(S source, T target) {
        // Turns the control into unbound text: type, data source and field become empty strings.
        target.setDsType("");
        target.setDataSource("");
        target.setBindField("");
        LocaleString bindText = Optional.ofNullable(source.getBindText())
                .orElse(ConvertConstants.LOCALE_STRING_BLANK);
        target.setBindText(ConversionUtils.getNameByLocaleString(bindText));
    }


    private void setDsBindText(S source, T target, Map ctx) {
        DataSourceInfo dataSourceInfo = (DataSourceInfo) ctx.get("dataSourceInfo");
        List<Map> dlist = dataSourceInfo.getDataSource();
        Map mainDS = find("DsType", "Main", dlist);
        String ds = source.getDataSource();
        String mainDsName = (String) mainDS.get("Name");
        StringBuilder fieldName = new StringBuilder("=$").append(mainDsName).append(".");
        // 主数据源
        if (ds.equals((String) mainDS.get("Key"))) {
            target.setDataSource(ds);
            target.setBindField(source.getBindField());

            // 如果字段不带点，说明不是多级结构，直接从字段中获取对应 名称。
            if (source.getBindField().contains(".") == false) {
                Map fmap = DataSourceUtils.findField((List) mainDS.get("Items"), source.getBindField());
                String fName = (String) fmap.get("Name");
                fieldName.append(fName);
            } else {
                fieldName.append(source.getName().toString());

            }

            target.setBindText(new LocaleValue(fieldName.toString()));
            target.setDsType("Main");
            // 分录或子分录
        } else {
            // Any other key is prefixed and looked up first as an Entry, then as a Subentry. The
            // type becomes Subentry even if neither lookup succeeds. Bind text and field are set
            // only when one does.
            String numberById = (String) ctx.get("dataBaseInfo");
            ds = numberById + "." + ds;
            target.setDataSource(ds);
            String entryName = null;
            Map entryMap = DataSourceUtils.getEntryDS(dataSourceInfo, source.getDataSource(), "Entry");
            if (entryMap == null) {
                entryMap = DataSourceUtils.getEntryDS(dataSourceInfo, source.getDataSource(), "Subentry");
                target.setDsType("Subentry");
                if (entryMap != null) {
                    entryName = (String) entryMap.get("Name");
                }
            } else {
                entryName = (String) entryMap.get("Name");
                target.setDsType("Entry");
            }
            if (entryMap != null) {
                fieldName.append(entryName).append(".");
                if (source.getBindField().contains(".") == false) {
                    Map fmap = DataSourceUtils.findField((List) entryMap.get("Items"), source.getBindField());
                    String fName = (String) fmap.get("Name");
                    fieldName.append(fName);
                } else {
                    fieldName.append(source.getName().toString());
                }

                target.setBindText(new LocaleValue(fieldName.toString()));
                target.setBindField(source.getBindField());
            }
        }
    }


    /**
     * Recursive walk over a dotted field path, with n as a 1-based level. Each level appends the
     * Name of the item whose Key matches, or "" when it has none, then descends into that item's
     * Items. For example, ["a","b"] gives "NameOfA.NameOfB".
     */
    private StringBuffer appendBindText(S source, String[] bindFields, List items, StringBuffer bindTextBuffer, int n) {
        Map item = null;
        try {
            item = this.find("Key", bindFields[n - 1], items);
        } catch (NoSuchElementException ex) {
            item = new HashMap();
            item.put("Name", bindFields[n - 1]);
        }
        // 获取元数据中的名称
        bindTextBuffer.append(Optional.ofNullable(item.get("Name")).orElse(""));

        if (n != bindFields.length) {
            bindTextBuffer.append('.');
            this.appendBindText(source, bindFields, (List) item.get("Items"), bindTextBuffer, n + 1);
        }
        return bindTextBuffer;
    }


    /**
     * 直接封装线性查找，简化书写
     *
     * @param k     键
     * @param v     值
     * @param items 数据源
     * @return 找到的键值对
     */
    public static Map find(String k, String v, List<Map> items) {
        // Returns the first map whose value under k, as a string, equals v, or an empty map when
        // none does.
        Optional<Map> item = items.stream()
                .filter(s -> v.equals(s.get(k).toString()))
                .findFirst();
        try {
            return item.get();
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    @Override
    public String getControlType() {
        return null;
    }
}
