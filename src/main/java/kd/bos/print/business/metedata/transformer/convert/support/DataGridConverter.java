/*
 * Converts an old DataGrid into the new DataGrid. The real work is in dsConvert, which turns the
 * grid's data source into a key and a display name. The source may be a plain key, or JSON with
 * "key" and "type", where the type is mapped through BaseDsControlConverter.dsMapper. The main
 * data source comes from context "dataSourceInfo" through DataSourceUtils.getMainDS. A grid on the
 * main source keeps its bare key. Any other key is looked up as an entry and stored as
 * mainKey.key.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.metadata.print.control.DataGrid;
import kd.bos.print.business.designer.datasource.DataSourceInfo;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;
import kd.bos.print.business.metedata.transformer.convert.DataSourceUtils;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 数据表格（及子数据表格）元数据转换：数据源为主数据源时为其标识，为单据体（子单据体）时为
 * "主数据源.单据体"，显示名称为单据体的名称。
 */
public class DataGridConverter<S extends DataGrid, T extends kd.bos.print.api.metedata.control.grid.datagrid.DataGrid>
        extends BaseControlConverter<S, T> {

    @Override
    public Map<String, String> getConvertPairType() {
        return convertPair(DataGrid.class, kd.bos.print.api.metedata.control.grid.datagrid.DataGrid.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConvertResult<T> convert(S source) {
        // Creates an empty target and passes it through the two-argument convert, which returns
        // the result unchanged.
        ConvertResult<T> convertResult = new ConvertResult<>(
                (T) new kd.bos.print.api.metedata.control.grid.datagrid.DataGrid());
        convert(source, convertResult);
        return convertResult;
    }

    @Override
    public ConvertResult<T> convert(S source, ConvertResult<T> convertResult) {
        return convertResult;
    }

    @Override
    protected ConvertResult<T> dsConvert(S source, ConvertResult<T> convertResult, Map ctx) {
        T target = convertResult.getTarget();
        String sourceDs = source.getDataSource();
        // A grid with no data source cannot be resolved, so conversion stops with a business
        // exception.
        if (sourceDs == null) {
            throw new KDBizException("error datagrid datasource is null");
        }
        DataSourceInfo dataSourceInfo = (DataSourceInfo) ctx.get("dataSourceInfo");
        Map mainDS = DataSourceUtils.getMainDS(dataSourceInfo);
        // With no main data source, the main key is read from the context entry "dataBaseInfo"
        // instead.
        String mainKey = mainDS == null ? (String) ctx.get("dataBaseInfo") : (String) mainDS.get("Key");
        String key;
        String dsType = null;
        // For a plain string, dsType stays null, so only key equality below can mark it as the
        // main source.
        if (ConversionUtils.isJSONValid(sourceDs)) {
            JSONObject jsonObject = JSON.parseObject(sourceDs);
            key = jsonObject.getString("key");
            dsType = BaseDsControlConverter.dsMapper.get(jsonObject.getString("type"));
        } else {
            key = sourceDs;
        }
        // The key counts as the main source if its mapped type is "Main" or it equals mainKey.
        // When no main data source was found, the display text falls back to the key itself.
        if ("Main".equals(dsType) || (mainKey != null && mainKey.equals(key))) {
            target.setDataSource(key);
            target.setDataSourceText(mainDS == null ? key : (String) mainDS.get("Name"));
            return convertResult;
        }
        // The lookup receives the mapped type, which is null for plain keys. An unknown entry ends
        // conversion with an exception instead of producing a dangling reference.
        Map entry = DataSourceUtils.getEntryDS(dataSourceInfo, key, dsType);
        if (entry == null) {
            throw new KDBizException("entry not found: " + key);
        }
        // For example, with main key "bill" and source "entryentity", the data source becomes
        // "bill.entryentity" and the text becomes the entry's Name.
        target.setDataSource(mainKey + "." + key);
        target.setDataSourceText((String) entry.get("Name"));
        return convertResult;
    }

    @Override
    public String getControlType() {
        return "DataGrid";
    }
}
