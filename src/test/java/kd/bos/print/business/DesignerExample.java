package kd.bos.print.business;

import static kd.bos.form.plugin.print.PrintSelectExample.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import host.FormHost;
import host.HostRunner;

/**
 * The input examples/designer.json loaded as the host runner loads it: old templates tpl_old1..3 of
 * demo_oldbill (bills 5001, 5002), new template tpl_new1 (demo_dsbill_tpl), forms demo_dsbill,
 * demo_dsquery, demo_dsreport, fonts 宋体 (shared), 思源黑体 (custom), 草稿字体 (custom, draft).
 */
public final class DesignerExample {

    private DesignerExample() {
    }

    /** Settings, then the example's definitions and rows (each call: back to the input). */
    public static void load() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostRunner.loadInput("examples/designer.json");
    }

    /** The form "FORMID,PLUGINCLASS" opened and played as by the host runner's form start. */
    public static JSONObject form(String formAndPlugin, String... steps) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(formAndPlugin.split(",", 2)));
        args.addAll(Arrays.asList(steps));
        return FormHost.form(args);
    }

    /** Deletes the templates of these numbers with their names and template-management records. */
    public static void dropTemplates(String... numbers) throws Exception {
        for (String number : numbers) {
            sql("delete from t_svc_printmeta_L where fid in (select fid from t_svc_printmeta where fnumber = ?)", number);
            sql("delete from t_bas_printtplinfo where fnumber = ?", number);
            sql("delete from t_svc_printmeta where fnumber = ?", number);
        }
    }

    /** The actions of a form report of this kind, e.g. showTipNotification. */
    public static List<JSONObject> actions(JSONObject report, String action) {
        return report.getJSONArray("actions").toJavaList(JSONObject.class).stream()
                .filter(a -> action.equals(a.getString("action"))).collect(Collectors.toList());
    }

    /** What a JSONPath finds in a value (maps, lists or beans) as JSON text without quotes, e.g. [Main,Entry]. */
    public static String at(Object value, String path) {
        return JSON.toJSONString(JSONPath.eval(JSON.toJSON(value), path)).replace("\"", "");
    }
}
