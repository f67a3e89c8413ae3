/*
 * Drives the allocation form through FormHost as user 1401. The test selects template ...01 in the
 * list, ticks includechild, picks org 200001 in the tree and clicks btn_assign. The assignment
 * rows (fisassign '1') must then hold the template for 200001 and its child 200011 only. The
 * second test adds a sibling whose number begins like 华南公司's and checks that it is not treated as
 * a child. Each test reloads the fixture itself, and restores user 1001 and the request context in
 * finally.
 */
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
        // Earlier assignments of the two templates are removed, so the assertion sees only the
        // rows this run writes.
        sql("delete from t_bas_printtplinfousage where fdataid in (1400000000000001, 1400000000000002) and fisassign = '1'");
        // RequestContext.fromSettings reads the user, so the property must be set before the
        // context is rebuilt.
        System.setProperty("user.id", "1401");
        RequestContext.set(RequestContext.fromSettings());
        try {
            // Steps run in the order given. btn_assign_query comes last, so its list is the last
            // action of the result.
            JSONObject r = FormHost.form(Arrays.asList("bos_printtpl_allocate", TemplateAllocateFormPlugin.class.getName(),
                    "--param", "entityNumber=bos_manageprinttpl", "--param", "ids=[1400000000000001,1400000000000002]",
                    "--select", "billlistap=1400000000000001", "--set", "includechild=true",
                    "--select", "treeviewap=200001", "--click", "btn_assign", "--click", "btn_assign_query"));

            // Each row comes back with its columns joined by "|". Template ...02 was not selected,
            // and 200002 is not under 200001, so neither appears.
            assertEquals(Arrays.asList("1400000000000001|200001", "1400000000000001|200011"), sql("select fdataid,"
                    + " fuseorgid from t_bas_printtplinfousage where fisassign = '1' and fdataid in (1400000000000001,"
                    + " 1400000000000002) order by fuseorgid"));
            JSONArray actions = r.getJSONArray("actions");
            // The assign query lists one template, ...01, the one just assigned.
            JSONObject list = actions.getJSONObject(actions.size() - 1).getJSONObject("value");
            assertEquals(1, list.getIntValue("count"));
            assertEquals("1400000000000001", list.getJSONArray("rows").getJSONObject(0).getString("id"));
        } finally {
            // back to the settings' user, as the other tests expect
            System.setProperty("user.id", "1001");
            RequestContext.set(RequestContext.fromSettings());
        }
    }

    @Test
    public void checkedOrgWithItsChildrenLeavesASiblingWhoseNumberBeginsTheSame() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostDb.init();
        HostDb.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/template-allocate.json")),
                StandardCharsets.UTF_8)).getJSONObject("rows"));
        sql("delete from t_bas_printtplinfousage where fdataid in (1400000000000001, 1400000000000002) and fisassign = '1'");
        // 深圳公司 G.SZ, a sibling of 华南公司 G.S
        sql("insert into t_org_org (fid, fnumber, fname) values (200003, 'G.SZ', '深圳公司')");
        sql("insert into t_org_structure (fid, forgid, fparentid, fviewid, fisleaf, flongnumber)"
                + " values (205, 200003, 200000, 15, '1', 'G!G.SZ')");
        // User 1401 is given this org too, so it is within the user's orgs and only the tree
        // decides whether it is taken.
        sql("insert into t_host_userpermorg (fuserid, forgid) values (1401, 200003)");
        System.setProperty("user.id", "1401");
        RequestContext.set(RequestContext.fromSettings());
        try {
            FormHost.form(Arrays.asList("bos_printtpl_allocate", TemplateAllocateFormPlugin.class.getName(),
                    "--param", "entityNumber=bos_manageprinttpl", "--param", "ids=[1400000000000001,1400000000000002]",
                    "--select", "billlistap=1400000000000001", "--set", "includechild=true",
                    "--select", "treeviewap=200001", "--click", "btn_assign"));

            // 200003 must be absent, so children are not picked by number prefix alone.
            assertEquals(Arrays.asList("1400000000000001|200001", "1400000000000001|200011"), sql("select fdataid,"
                    + " fuseorgid from t_bas_printtplinfousage where fisassign = '1' and fdataid in (1400000000000001,"
                    + " 1400000000000002) order by fuseorgid"));
        } finally {
            // The rows this test added are deleted in the reverse of their insertion order,
            // leaving the fixture as loaded for later tests.
            sql("delete from t_bas_printtplinfousage where fdataid in (1400000000000001, 1400000000000002) and fisassign = '1'");
            sql("delete from t_host_userpermorg where fuserid = 1401 and forgid = 200003");
            sql("delete from t_org_structure where fid = 205");
            sql("delete from t_org_org where fid = 200003");
            System.setProperty("user.id", "1001");
            RequestContext.set(RequestContext.fromSettings());
        }
    }
}
