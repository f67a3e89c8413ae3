/*
 * Drives the print template upgrade task through FormHost with lists of old template ids, then
 * checks its JSON results, the upgraded templates saved in t_svc_printmeta and the images stored
 * in t_svc_printresource. It also checks the two report forms that render a result's upgrade
 * report. upgrade builds the tplIds parameter and parses the result list out of the task feedback,
 * and template loads the saved metadata behind a result's newTplId. restore runs before and after
 * every test, so each test starts with the example input freshly loaded, no upgraded templates, no
 * upgrade images and no form.rows property.
 */
package kd.bos.print.business.metedata.transformer;

import static kd.bos.form.plugin.print.PrintSelectExample.pageTexts;
import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static kd.bos.print.business.DesignerExample.at;
import static kd.bos.print.business.DesignerExample.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import host.FormHost;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.business.DesignerExample;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.service.BosPrintServiceHelper;

/**
 * The template upgrade task and its report forms on the example input (see DesignerExample): tpl_old1
 * (text, image, grid with title / detail / sum rows, a plug-in), tpl_old2 (A5 landscape, texts) and
 * tpl_old3 (B5, a layout grid holding a data grid with a group row, a text bound to no field).
 */
public class MetaUpdateTaskTest {

    /**
     * Form key and plug-in class, comma-separated as form(...) takes them, for the upgrade info
     * report; DETAIL does the same for the detail report.
     */
    private static final String INFO = "bos_printmeta_updateinfo,kd.bos.print.business.designer.plugin.ReportInfoPlugin";
    private static final String DETAIL = "bos_printmeta_updatedetail,kd.bos.print.business.designer.plugin.ReportDetailPlugin";

    @Before
    @After
    public void restore() throws Exception {
        // The report-form tests set form.rows, and a print leaves an ExecuteContext behind; both
        // are cleared so neither leaks into the next test.
        System.clearProperty("form.rows");
        ExecuteContext.set(null);
        // the images the upgrade stored, also those of templates never saved
        for (String rc : sql("select fid from t_svc_printresource where ffilename = '图片.png' and fprinttplid not in"
                + " (select fid from t_svc_printmeta where fnumber not like 'demo\\_oldbill\\_tpl%\\_NEW')")) {
            // The query yields ids as text, so each is parsed before it is deleted through the
            // business service.
            new BosPrintBusinessServiceImpl().deleteFile(Long.parseLong(rc));
        }
        // These are the numbers the upgrade saves for the example templates and the blank
        // template, so a second run can upgrade them again instead of being refused.
        DesignerExample.dropTemplates("demo_oldbill_tpl1_NEW", "demo_oldbill_tpl2_NEW", "demo_oldbill_tpl3_NEW",
                "demo_oldbill_tpl0_NEW");
        // Reloading the example input gives every test the same old templates tpl_old1 to
        // tpl_old3.
        DesignerExample.load();
    }

    // ---------------------------------------------------------------- 6 upgrade

    @Test
    public void upgradeSavesNewTemplatesReportsByCompatibilityRefusesASecondRunAndTheResultPrints() throws Exception {
        // "nosuch" has no metadata. Results come back sorted by compatibility, highest first: tpl2
        // 1.00, tpl3 0.98, tpl1 0.95, then the missing id with 0.
        JSONArray results = upgrade("tpl_old1", "tpl_old2", "tpl_old3", "nosuch");

        assertEquals("[demo_oldbill_tpl2,demo_oldbill_tpl3,demo_oldbill_tpl1,nosuch][1.00,0.98,0.95,0]",
                at(results, "$.tplCode") + at(results, "$.compatibility"));
        // differenceAnalysis values are joined in result order, so the tail holds tpl1's plug-in
        // note followed by the empty-metadata note of the missing id.
        assertTrue(at(results, "$.differenceAnalysis").endsWith(",模板存在插件，目前暂不支持插件的转换;,该模板元数据为空。]"));
        // Each upgraded template is saved with the old number plus _NEW and the name plus _新, on
        // the same form, with version 2, enabled 1 and status C.
        assertEquals(Arrays.asList("demo_oldbill_tpl1_NEW|销售出库单_新|demo_oldbill|2|1|C", "demo_oldbill_tpl2_NEW|送货单_新|demo_oldbill|2|1|C",
                "demo_oldbill_tpl3_NEW|布局送货单_新|demo_oldbill|2|1|C"), sql("select m.fnumber, l.fname, fformid, fversion, fenable, fstatus"
                + " from t_svc_printmeta m join t_svc_printmeta_L l on l.fid = m.fid where m.fnumber like 'demo\\_oldbill\\_tpl%'"
                + " order by m.fnumber"));
        // Index 2 is tpl_old1 because of the compatibility sort; its saved metadata keeps the old
        // id in stplId.
        assertEquals("[demo_oldbill_tpl1_NEW,tpl_old1]", at(template(results.getJSONObject(2)), "$['key','stplId']"));
        String tpl1 = results.getJSONObject(2).getString("newTplId");

        // A second run of tpl_old1 is refused with compatibility 0 and points at the template
        // already made. The count query then proves no second copy was saved.
        JSONObject again = upgrade("tpl_old1").getJSONObject(0);
        assertEquals("模板已经升级过，不允许再次升级|0|" + tpl1, again.getString("differenceAnalysis") + "|"
                + again.getString("compatibility") + "|" + again.getString("newTplId"));
        assertEquals(Arrays.asList("1"), sql("select count(*) from t_svc_printmeta where fnumber = 'demo_oldbill_tpl1_NEW'"));

        // Printing bill 5001 with the upgraded template shows the result is usable; pageTexts
        // reads the text of the first page of the first attachment.
        PrintTask task = new PrintTask();
        task.setTplId(tpl1);
        task.setPkIds(new ArrayList<>(Arrays.asList(5001L)));
        PrintWork work = new PrintWork();
        work.setPageId("p1");
        work.setPrintLang("zh_CN");
        work.add(task);
        String page = pageTexts(BosPrintServiceHelper.doPrint(work).getAttachDetail().get(0).getFilePath()).get(0);
        // The parts cover header fields, the detail rows and the sum row, whose totals are 60 and
        // 6.00.
        for (String part : new String[] {"销售出库单（旧模板）", "XS-OLD-001", "华南五金有限公司", "加急", "螺栓", "垫圈", "合计", "60", "6.00"}) {
            assertTrue(part + " missing in\n" + page, page.contains(part));
        }
    }

    @Test
    public void overAHundredTemplatesRunOnThePoolThePaperIsNormalisedNestedGridsLiftedAndImagesStored() throws Exception {
        // Three real templates plus 98 missing ids make 101, so the run passes a hundred templates
        // and the last result must still come back.
        List<String> ids = new ArrayList<>(Arrays.asList("tpl_old1", "tpl_old2", "tpl_old3"));
        for (int i = 0; i < 98; i++) {
            ids.add("nosuch" + i);
        }
        JSONArray results = upgrade(ids.toArray(new String[0]));
        // Index 100 is the last missing id, nosuch97, since missing ids sort after the real
        // templates.
        assertEquals("101|[nosuch97,该模板元数据为空。]", results.size() + "|" + at(results, "$[100]['tplCode','differenceAnalysis']"));
        // By the compatibility order shown in the first test, results 0, 1 and 2 are tpl_old2,
        // tpl_old3 and tpl_old1.
        JSONObject tpl2 = template(results.getJSONObject(0));
        JSONObject tpl3 = template(results.getJSONObject(1));
        JSONObject tpl1 = template(results.getJSONObject(2));

        String paper = "$.paper['paperType','paperDirection','width','height','marginTop']";
        // The A5 landscape paper keeps width and height 0.0, while B5 portrait gets its size in
        // millimetres, 176 by 250; both have a 10.0 top margin.
        assertEquals("[A5,landscape,0.0,0.0,10.0]|[B5,portrait,176.0,250.0,10.0]", at(tpl2, paper) + "|" + at(tpl3, paper));
        // the data grid of a layout cell (row 2, column 1) stands on the canvas where it was shown
        assertEquals("[ap3,2.0,12.0,demo_oldbill.entryentity]", at(tpl3, "$.pages[0][id='inner'][0]['parentId','x','y','dataSource']"));
        // The tpl_old3 report lists three manual fixes (the unbound text, the group row and the
        // nested grid) and nothing under error.
        JSONObject fixTips = results.getJSONObject(1).getJSONObject("metaUpdatReport").getJSONObject("fixTips");
        assertEquals("[Text(bad),DataRow(ir1),DataGrid(inner)][数据绑定,数据表格分组行,网格嵌套][]",
                at(fixTips, "$.manual.controlName") + at(fixTips, "$.manual.name") + at(fixTips, "$.error"));

        // The image is rebound as an upload. Its bindField holds a JSON array whose first element
        // is the fid of the stored resource row, which belongs to the new template with type 1 and
        // file type png.
        assertEquals("[upload]", at(tpl1, "$.pages[0][id='logo'].bindType"));
        assertEquals(Arrays.asList(tpl1.getString("id") + "|1|png"), sql("select fprinttplid, ftype, ffiletype"
                + " from t_svc_printresource where fid = ?", JSON.parseArray(at(tpl1, "$.pages[0][id='logo'].bindField")).get(0)));
        // The old title, detail and sum rows map to Normal, Detail and Statistic rows, and sum
        // cell s3 gets statType sum.
        assertEquals("[Normal,Detail,Statistic][sum]", at(tpl1, "$.pages[0][type='LayoutGridRow'].rowType")
                + at(tpl1, "$.pages[0][id='s3'].statType"));
    }

    @Test
    public void aTemplateWithoutControlsIsReportedAsEmpty() throws Exception {
        // The blank template has an empty items list. Its rows are deleted in finally, because
        // restore only reloads the example input.
        sql("insert into t_meta_formdesign (fid, fnumber, fname, fmodeltype, fbizappid, fbasedatafield) values"
                + " ('tpl_old0', 'demo_oldbill_tpl0', '{\"zh_CN\":\"空白模板\"}', 'PrintModel', 'app_demo', 'f_demo_oldbill')");
        sql("insert into t_host_formmeta (fid, fdata) values ('tpl_old0', ?)", "{\"type\": \"PrintMetadata\", \"rootAp\":"
                + " {\"id\": \"ap\", \"key\": \"demo_oldbill_tpl0\", \"name\": {\"zh_CN\": \"空白模板\"}}, \"items\": []}");
        try {
            // A template without controls saves nothing and reports compatibility 0 with the
            // conversion-failed message.
            assertEquals("[demo_oldbill_tpl0,0,模板没有内容，转换失败]",
                    at(upgrade("tpl_old0").getJSONObject(0), "$['tplCode','compatibility','differenceAnalysis']"));
        } finally {
            sql("delete from t_meta_formdesign where fid = 'tpl_old0'");
            sql("delete from t_host_formmeta where fid = 'tpl_old0'");
        }
    }

    @Test
    public void aTotalRowUnderTheDetailRowGetsTheAmountOfItsCellAsASum() throws Exception {
        // Grid g9 has detail row rd9 with cell d9 bound to amount. Row rs9 has no rowType, and its
        // cell s9 holds only the Amount control a9, also bound to amount.
        String grid = "{\"type\": \"DataGrid\", \"id\": \"g9\", \"key\": \"g9\", \"parentId\": \"ap9\", \"index\": 0, \"x\": \"0mm\","
                + " \"y\": \"0mm\", \"width\": \"90mm\", \"height\": \"16mm\", \"dataSource\": \"{\\\"key\\\": \\\"entryentity\\\", \\\"type\\\": 2}\"}";
        String amount = "{\"type\": \"Amount\", \"id\": \"a9\", \"key\": \"a9\", \"parentId\": \"s9\", \"index\": 0, \"x\": \"0mm\", \"y\": \"0mm\","
                + " \"dataSource\": \"{\\\"key\\\": \\\"entryentity\\\", \\\"type\\\": 2}\", \"bindType\": \"field\", \"bindField\": \"amount\"}";
        sql("insert into t_meta_formdesign (fid, fnumber, fname, fmodeltype, fbizappid, fbasedatafield) values"
                + " ('tpl_old9', 'demo_oldbill_tpl9', '{\"zh_CN\":\"合计模板\"}', 'PrintModel', 'app_demo', 'f_demo_oldbill')");
        sql("insert into t_host_formmeta (fid, fdata) values ('tpl_old9', ?)", "{\"type\": \"PrintMetadata\", \"rootAp\":"
                + " {\"id\": \"ap9\", \"key\": \"demo_oldbill_tpl9\", \"name\": {\"zh_CN\": \"合计模板\"}}, \"items\": [" + grid + ","
                + " {\"type\": \"LayoutColumn\", \"id\": \"c9\", \"key\": \"c9\", \"parentId\": \"g9\", \"index\": 0, \"width\": \"90mm\"},"
                + " {\"type\": \"DataRow\", \"id\": \"rd9\", \"key\": \"rd9\", \"parentId\": \"g9\", \"index\": 0, \"rowType\": \"detail\", \"height\": \"8mm\"},"
                + " {\"type\": \"DataRow\", \"id\": \"rs9\", \"key\": \"rs9\", \"parentId\": \"g9\", \"index\": 1, \"height\": \"8mm\"},"
                + " {\"type\": \"DataCell\", \"id\": \"d9\", \"key\": \"d9\", \"parentId\": \"rd9\", \"index\": 0, \"bindType\": \"field\", \"bindField\": \"amount\"},"
                + " {\"type\": \"DataCell\", \"id\": \"s9\", \"key\": \"s9\", \"parentId\": \"rs9\", \"index\": 0}, " + amount + "]}");
        try {
            JSONObject tpl = template(upgrade("tpl_old9").getJSONObject(0));
            // rs9 becomes a Statistic row, and s9 takes over a9's amount binding with data source
            // demo_oldbill.entryentity and statType sum. The query for a9 finds nothing, so the
            // control itself is gone.
            assertEquals("[Statistic][[amount],[demo_oldbill.entryentity],[sum]][]", at(tpl, "$.pages[0][id='rs9'].rowType")
                    + at(tpl, "$.pages[0][id='s9']['bindField','dataSource','statType']") + at(tpl, "$.pages[0][id='a9']"));
        } finally {
            sql("delete from t_meta_formdesign where fid = 'tpl_old9'");
            sql("delete from t_host_formmeta where fid = 'tpl_old9'");
            // restore's drop list lacks this number, so the template saved here is dropped here.
            DesignerExample.dropTemplates("demo_oldbill_tpl9_NEW");
        }
    }

    /**
     * Runs MetaUpdateTask through FormHost.task with its class name and JSON parameters. The task
     * leaves its result list as a JSON string under the 'meta-update-result' custom data of its
     * feedback, and JSONPath returns a list whose first entry is parsed.
     */
    private static JSONArray upgrade(String... tplIds) throws Exception {
        JSONObject params = new JSONObject();
        params.put("tplIds", Arrays.asList(tplIds));
        JSONObject r = FormHost.task(Arrays.asList(MetaUpdateTask.class.getName(), params.toJSONString()));
        return JSON.parseArray((String) ((List) JSONPath.eval(r, "$.feedbacks.customData['meta-update-result']")).get(0));
    }

    private static JSONObject template(JSONObject result) throws Exception {
        // Reads the saved metadata of the result's new template; a result with no saved template
        // gives no row.
        return JSON.parseObject(sql("select fdata from t_svc_printmeta where fid = ?", result.getString("newTplId")).get(0));
    }

    // ---------------------------------------------------------------- 7 report forms

    @Test
    public void reportFormsListTheUpgradeTipsOfAReport() throws Exception {
        // The metaUpdatReport string of the tpl_old3 result is passed to both forms as the
        // reportJson parameter.
        String report = upgrade("tpl_old3").getJSONObject(0).getString("metaUpdatReport");
        System.setProperty("form.rows", "true");

        JSONObject info = form(INFO, "--param", "reportJson=" + report);
        // The info form shows every tip with its result text, in the order manual fixes were
        // listed.
        assertEquals("[Text(bad),DataRow(ir1),DataGrid(inner)][数据绑定转换失败：nosuchfield,分组行不支持升级,表格嵌套：所有表格容器提取到画布层作为"
                + "独立控件]", at(info, "$.values.detail.name") + at(info, "$.values.detail.result"));

        // Clicking row 1 of repairentry picks the group-row tip. The tips and error grids stay
        // empty because tpl_old3 has only manual fixes.
        JSONObject r = form(DETAIL, "--param", "reportJson=" + report, "--click", "repairentry=1");
        assertEquals("[][Text(bad),DataRow(ir1),DataGrid(inner)][][需在新模板中重新绑定数据,需在新模板中自行添加分组行,无影响]",
                at(r, "$.values.entryentity") + at(r, "$.values.repairentry.repair1") + at(r, "$.values.entryentity11")
                        + at(r, "$.values.repairentry.help2"));
        // The description starts with the conversion rate 23/24=0.96. labelap shows the help of
        // the clicked row, and the pie chart counts 24 successful and 1 failed control.
        assertTrue(at(r, "$.actions[key='labeldesc'].value").startsWith("[目前控件转换率为： 23/24=0.96"));
        assertEquals("[需在新模板中自行添加分组行][控件转换率[成功=24, 失败=1]]", at(r, "$.actions[key='labelap'].value")
                + at(r, "$.actions[key='piechartap'].value"));
    }

    @Test
    public void detailFormPutsEachKindOfTipInItsGridAndShowsTheHelpOfTheFirstTipAndOfAClickedRow() throws Exception {
        // A hand-made report with one tip, no manual fix and one error, so each grid's filling can
        // be seen apart.
        String report = "{controlsNum: 3, errorControlsNum: 1, conversionRate: '1/2=0.50', generalRemark: '', fixTips: {"
                + "tips: [{controlName: 'Text(a)', name: '提示一', conversionExceptionType: 'tips', help: '帮助一', message: '说明一'}],"
                + "manual: [], error: [{controlName: 'Image(b)', name: '格式异常', conversionExceptionType: 'error', help: '帮助三',"
                + " message: '说明三'}]}}";
        System.setProperty("form.rows", "true");

        JSONObject r = form(DETAIL, "--param", "reportJson=" + report);
        // Tips fill entryentity, errors fill entryentity11, and repairentry stays empty.
        assertEquals("[[Text(a)],[提示一],[说明一],[帮助一]][][[Image(b)],[格式异常],[说明三],[帮助三]]",
                at(r, "$.values.entryentity[*]['tips1','tips2','tips3','help1']") + at(r, "$.values.repairentry")
                        + at(r, "$.values.entryentity11[*]['tips111','tips211','tips311','help3']"));
        assertEquals("[帮助一]", at(r, "$.actions[key='labelap'].value"));

        // Clicking error row 0 adds that row's help after the help of the first tip.
        r = form(DETAIL, "--param", "reportJson=" + report, "--click", "entryentity11=0");
        assertEquals("[帮助一,帮助三]", at(r, "$.actions[key='labelap'].value"));
        // The info form lists both tips, one row each.
        assertEquals(2, ((List) JSONPath.eval(form(INFO, "--param", "reportJson=" + report), "$.values.detail")).size());
    }
}
