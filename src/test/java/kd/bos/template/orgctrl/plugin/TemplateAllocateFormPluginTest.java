package kd.bos.template.orgctrl.plugin;

import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import host.HostDb;
import host.HostRunner;
import kd.bos.context.RequestContext;

/**
 * The allocation form bos_printtpl_allocate (its org tree plug-in comes from its definition) on
 * src/test/resources/template-allocate.json: orgs 集团 200000 > 华南公司 200001 > 广州分部 200011,
 * 西部公司 200002, all administered by user 1401; templates 1400000000000001 and ...02 created
 * by 200000.
 */
public class TemplateAllocateFormPluginTest {

    @Test
    public void checkedOrgWithItsChildrenGetsTheTemplateAndTheAssignQueryListsIt() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostDb.init();
        HostDb.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/template-allocate.json")),
                StandardCharsets.UTF_8)).getJSONObject("rows"));
        sql("delete from t_bas_printtplinfousage where fdataid in (1400000000000001, 1400000000000002) and fisassign = '1'");
        System.setProperty("user.id", "1401");
        RequestContext.set(RequestContext.fromSettings());
        try {
            JSONObject r = FormHost.form(Arrays.asList("bos_printtpl_allocate", TemplateAllocateFormPlugin.class.getName(),
                    "--param", "entityNumber=bos_manageprinttpl", "--param", "ids=[1400000000000001,1400000000000002]",
                    "--select", "billlistap=1400000000000001", "--set", "includechild=true",
                    "--select", "treeviewap=200001", "--click", "btn_assign", "--click", "btn_assign_query"));

            assertEquals(Arrays.asList("1400000000000001|200001", "1400000000000001|200011"), sql("select fdataid,"
                    + " fuseorgid from t_bas_printtplinfousage where fisassign = '1' and fdataid in (1400000000000001,"
                    + " 1400000000000002) order by fuseorgid"));
            JSONArray actions = r.getJSONArray("actions");
            JSONObject list = actions.getJSONObject(actions.size() - 1).getJSONObject("value");
            assertEquals(1, list.getIntValue("count"));
            assertEquals("1400000000000001", list.getJSONArray("rows").getJSONObject(0).getString("id"));
        } finally {
            // back to the settings' user, as the other tests expect
            System.setProperty("user.id", "1001");
            RequestContext.set(RequestContext.fromSettings());
        }
    }
}
