package host.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.api.BizAppService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the app service of this host. A form's app is the "bizappid" of its
 * bos_formmeta row; apps are the rows of bos_devportal_bizapp (see /entities/host.json).
 */
public class BizAppServiceImpl implements BizAppService {

    @Override
    public String getAppIdByFormNum(String formNumber) {
        DynamicObject row = ORM.create().queryOne("bos_formmeta", "id,bizappid",
                new QFilter[] {new QFilter("number", "=", formNumber)});
        return row == null ? null : row.getString("bizappid");
    }

    @Override
    public String getAppIdByAppNumber(String appNumber) {
        DynamicObject row = ORM.create().queryOne("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("number", "=", appNumber)});
        return row == null ? null : row.getString("id");
    }

    /**
     * The clouds are the rows of bos_devportal_bizcloud, by number; their apps the rows of
     * bos_devportal_bizapp naming them in "bizcloud", by number, without the extension apps (those
     * with a "parent" app). An app of no listed cloud is in no group.
     */
    @Override
    public JSONArray getAllAppInfo() {
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (DynamicObject cloud : ORM.create().query("bos_devportal_bizcloud", "id,number,name", null, "number", 0)) {
            JSONObject entry = new JSONObject(true);
            entry.put("id", cloud.getString("id"));
            entry.put("number", cloud.getString("number"));
            entry.put("name", texts(cloud.get("name")));
            entry.put("iscloud", Boolean.TRUE);
            JSONArray group = new JSONArray();
            group.add(entry);
            groups.put(cloud.getString("id"), group);
        }
        for (DynamicObject app : ORM.create().query("bos_devportal_bizapp", "id,number,name,bizcloud,parent", null,
                "number", 0)) {
            JSONArray group = groups.get(app.getString("bizcloud"));
            String parent = app.getString("parent");
            if (group == null || (parent != null && !parent.trim().isEmpty())) {
                continue;
            }
            JSONObject entry = new JSONObject(true);
            entry.put("id", app.getString("id"));
            entry.put("number", app.getString("number"));
            entry.put("name", texts(app.get("name")));
            entry.put("cloudid", app.getString("bizcloud"));
            group.add(entry);
        }
        return new JSONArray(new ArrayList<>(groups.values()));
    }

    /** A multi-language text as a JSON object of texts by language. */
    private static JSONObject texts(Object value) {
        JSONObject texts = new JSONObject(true);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                texts.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return texts;
    }
}
