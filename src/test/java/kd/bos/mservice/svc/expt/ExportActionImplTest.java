/*
 * Sends export/doExportAction through WebHost and checks the workbook it writes, its response
 * headers, its operation log and its permission check. get builds the request with formid
 * demo_expbill and points --out at a temp file created before each test; rows parses that file
 * into rows of |-joined cells. After each test the permission property is cleared, the app, entity
 * and permission rows the permission test inserts are deleted, and the temp file is removed.
 */
package kd.bos.mservice.svc.expt;

import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.WebHost;
import kd.bos.mvc.export.ExportExample;

/**
 * The web request export/doExportAction on the example input (see ExportExample): an import
 * template (template 501), the data of the export id exp-web-1 through it or as a list.
 */
public class ExportActionImplTest {

    /**
     * First header row of the import template: the bill's name and key over its five head columns,
     * then the entry's over the three entry columns, the cells between left blank.
     */
    private static final String HEADER = "销售订单(demo_expbill)|||||物料明细(entryentity)||";

    private static final String CAPTIONS = "单据编号|业务日期|客户.名称|单据状态|金额|物料.编码|物料.名称|数量";

    /**
     * Third header row: the field keys, with base data fields addressed through a property, as in
     * customer.name.
     */
    private static final String KEYS = "billno|date|customer.name|status|amount|material.number|material.name|qty";

    private File out;

    @Before
    public void loadExample() throws Exception {
        ExportExample.load();
        out = File.createTempFile("export", ".xlsx");
    }

    @After
    public void dropPermissions() throws Exception {
        System.clearProperty("check.export.permission");
        sql("delete from t_host_userperm where fentitynum = 'demo_expbill'");
        sql("delete from t_perm_bizobjapp where fbizobjid = 'demo_expbill'");
        sql("delete from t_meta_entityobject where fid = 'demo_expbill'");
        sql("delete from t_meta_bizapp where fid = 'demoexp01'");
        out.delete();
    }

    @Test
    public void importTemplateComesBackWithItsThreeHeaderRowsAndIsLogged() throws Exception {
        // The nanosecond stamp makes the name, and with it the log description built from it,
        // differ on every run.
        String name = "引入模板-" + System.nanoTime() + ".xlsx";

        JSONObject r = get("filename=" + name, "templateid=501");

        assertEquals(200, r.getIntValue("status"));
        // The name is sent in the filename* form, UTF-8 and URL-encoded, which keeps the Chinese
        // characters intact.
        assertEquals("attachment;filename*=UTF-8''" + URLEncoder.encode(name, "UTF-8"),
                r.getJSONObject("headers").getJSONArray("Content-Disposition").getString(0));
        assertEquals(Arrays.asList(HEADER, CAPTIONS, KEYS), rows());
        // The log row is looked up by a description of fixed text, the file name and a status
        // word, and records the form, the operation name and user 1001.
        assertEquals(Collections.singletonList("demo_expbill|下载引入模板|1001"), sql("select fbizobjid, fopname, fuserid"
                + " from t_host_applog where fopdesc = ?", "下载引入模板文件" + name + "成功"));
    }

    @Test
    public void dataOfAnExportIdFillsTheTemplateOrTheListCaptions() throws Exception {
        get("filename=data.xlsx", "templateid=501", "exportid=exp-web-1");

        // under the template a bill's later lines leave its values blank
        assertEquals(Arrays.asList(HEADER, CAPTIONS, KEYS,
                "SO-001|2026-12-01|华东贸易有限公司|暂存|1,200.50|M001|螺丝 M6|100.00",
                "|||||M002|Hex nut|250.50",
                "SO-002|2026-12-02|North Star Trading|已审核|88.00|M003|垫片 8mm|40.00",
                "SO-003|2026-12-03|华东贸易有限公司|已提交|0.75|M001|螺丝 M6|7.25"), rows());

        // the request released the data: the list export needs it anew
        ExportExample.load();
        get("filename=list.xlsx", "exportid=exp-web-1");

        // Without templateid the list layout is used: a single caption row with no material.number
        // column, and the bill's values repeated on each of its entry lines.
        assertEquals(Arrays.asList("单据编号|业务日期|客户.名称|单据状态|金额|物料.名称|数量",
                "SO-001|2026-12-01|华东贸易有限公司|暂存|1,200.50|螺丝 M6|100.00",
                "SO-001|2026-12-01|华东贸易有限公司|暂存|1,200.50|Hex nut|250.50",
                "SO-002|2026-12-02|North Star Trading|已审核|88.00|垫片 8mm|40.00",
                "SO-003|2026-12-03|华东贸易有限公司|已提交|0.75|螺丝 M6|7.25"), rows());
    }

    @Test
    public void withThePermissionCheckOnTheViewPermissionOfAnyAppOfTheFormIsNeeded() throws Exception {
        System.setProperty("check.export.permission", "true");
        String name = "无权限-" + System.nanoTime() + ".xlsx";

        // With the check on, routing through demo_app alone grants no access: the reply is JSON,
        // the body written to out is the refusal text, and a failure log row is kept.
        JSONObject refused = get("filename=" + name, "templateid=501", "routeappid=demo_app");

        assertEquals("application/json;charset=utf-8", refused.getJSONObject("headers").getJSONArray("Content-Type").get(0));
        assertEquals("无访问权限!", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        assertEquals(1, sql("select fid from t_host_applog where fopdesc = ?", "下载引入模板文件" + name + "失败").size());

        // the user may view the form in another app of the form
        sql("replace into t_meta_bizapp (fid, fnumber, fname) values ('demoexp01', 'demo_exp_app', '引出演示')");
        // replace into keeps these inserts from failing on a row left by an earlier run; the
        // after-test method deletes them again.
        sql("replace into t_meta_entityobject (fid, fnumber, fname) values ('demo_expbill', 'demo_expbill', '销售订单')");
        sql("replace into t_perm_bizobjapp (fid, fbizobjid, fbizappid) values (9701, 'demo_expbill', 'demoexp01')");
        // The permission is granted in demo_exp_app, which row 9701 links to the form, and not in
        // the routed app.
        sql("replace into t_host_userperm (fuserid, fappid, fentitynum, fpermitemid)"
                + " values (1001, 'demo_exp_app', 'demo_expbill', '47150e89000000ac')");

        // The same request now succeeds while still naming demo_app as its route.
        assertEquals(200, get("filename=" + name, "templateid=501", "routeappid=demo_app").getIntValue("status"));
        assertEquals(Arrays.asList(HEADER, CAPTIONS, KEYS), rows());
    }

    private JSONObject get(String... params) throws Exception {
        // Each parameter is a key=value pair of the request; --out makes WebHost write the
        // response body to the temp file that rows reads.
        List<String> args = new ArrayList<>(Arrays.asList("export", "doExportAction", "formid=demo_expbill"));
        args.addAll(Arrays.asList(params));
        args.addAll(Arrays.asList("--out", out.getPath()));
        return WebHost.web(args);
    }

    private List<String> rows() throws Exception {
        return ExportExample.rows(Files.readAllBytes(out.toPath()));
    }
}
