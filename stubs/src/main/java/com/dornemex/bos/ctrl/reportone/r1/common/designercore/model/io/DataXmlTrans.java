package com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.io;

import com.alibaba.fastjson.JSON;

/**
 * Host stand-in: turns a template control's data binding into the engine's: the data source key
 * (a plain key, or the "key" of JSON {"key": .., "type": ..}) and the bound field relative to it.
 */
public class DataXmlTrans {

    /** The data source key of a control's dataSource text; null when it has none. */
    public String dataSourceKey(String dataSource) {
        if (dataSource == null || dataSource.trim().isEmpty()) {
            return null;
        }
        String ds = dataSource.trim();
        if (ds.startsWith("{")) {
            return JSON.parseObject(ds).getString("key");
        }
        return ds;
    }

    /** The field relative to the data source: "entry.qty" bound in entry "entry" gives "qty". */
    public String field(String dataSourceKey, String bindField) {
        if (bindField == null || bindField.trim().isEmpty()) {
            return null;
        }
        String f = bindField.trim();
        if (dataSourceKey != null && f.startsWith(dataSourceKey + ".")) {
            return f.substring(dataSourceKey.length() + 1);
        }
        return f;
    }
}
