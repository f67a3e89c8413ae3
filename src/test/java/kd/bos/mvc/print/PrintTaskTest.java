/*
 * Drives PrintTask through FormHost.task with JSON parameters. It checks the task's feedbacks, the
 * exception the runner reports and the attachments that PrtTaskResultServiceHelper holds under the
 * task id. Each test takes a fresh id from DB.genLongId, so each one reads only the results its
 * own run stored. The input is loaded once for the whole class.
 */
package kd.bos.mvc.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.form.plugin.print.PrintSelectExample;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * The background print task on the example input (see PrintSelectExample), run as the host runner
 * runs it: bills 1001 and 1002 by the new default template, then an old-template job given as JSON.
 */
public class PrintTaskTest {

    /**
     * One old-template job, bill 1002 of demo_salebill printed with demo_oldtpl_salebill; it is
     * passed as a JSON string inside the task parameters.
     */
    private static final String OLD_JOBS = "[{\"pageId\": \"p1\", \"formId\": \"demo_salebill\", \"billIds\": [1002],"
            + " \"templateId\": \"demo_oldtpl_salebill\"}]";

    @BeforeClass
    public static void loadExampleInput() throws Exception {
        PrintSelectExample.load();
    }

    @Test
    public void newThenOldTemplatesPrintUnderOneTaskId() throws Exception {
        String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));

        JSONArray feedbacks = run(taskId, "demo_tpl_salebill");

        // The first feedback carries progress 50, reported between the two parts; the second
        // carries customData echoing the task id and the outcome.
        assertEquals(50, feedbacks.getJSONObject(0).getIntValue("progress"));
        JSONObject data = feedbacks.getJSONObject(1).getJSONObject("customData");
        assertEquals(taskId, data.getString("taskId"));
        assertEquals("true", data.getString("success"));
        List<PrtTaskResult.Attach> files = PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach();
        // Two attachments are stored under the single task id, one for each part, with sources B
        // then A.
        assertEquals(2, files.size());
        assertEquals("B", files.get(0).getSource());
        assertEquals("A", files.get(1).getSource());
    }

    @Test
    public void unknownNewTemplateFailsTheTaskBeforeTheOldJobs() throws Exception {
        String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));

        JSONArray feedbacks = run(taskId, "no_such_tpl");

        JSONObject data = feedbacks.getJSONObject(1).getJSONObject("customData");
        // The unknown new template ends the task with an error message, and success is "false".
        assertEquals("模版不存在。", data.getString("error"));
        assertEquals("false", data.getString("success"));
        // Keys are sorted so the check does not depend on map order; exactly error and success are
        // present.
        assertEquals(Arrays.asList("error", "success"), Arrays.asList(data.keySet().stream().sorted().toArray()));
        // With no attachment at all, the old-template job of bill 1002 never printed either.
        assertTrue(PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().isEmpty());
    }

    @Test
    public void dynamicPrintOfAnUnsavedPageWithANewTemplatePrintsThePageValues() throws Exception {
        String taskId = String.valueOf(DB.genLongId("t_svc_printresult"));
        JSONObject params = JSON.parseObject("{\"printdataprovidertype\": \"dynamic\", \"formid\": \"demo_salebill\","
                + " \"pageid\": \"form\", \"lang\": \"zh_CN\", \"newDefaultTplId\": \"demo_tpl_salebill\"}");
        params.put("fullPath", RequestContext.get().getClientFullContextPath());
        params.put("printTaskId", taskId);

        // --pk loads bill 1001 and --set changes billno on the page without saving; the dynamic
        // provider prints the page's values, so the unsaved number must appear.
        JSONObject r = FormHost.task(Arrays.asList(PrintTask.class.getName(), params.toJSONString(), "--form",
                "demo_salebill", "kd.bos.bill.AbstractBillPlugIn", "--pk", "1001", "--set", "billno=SO-UNSAVED-9"));

        assertEquals(null, r.get("exception"));
        String page = PrintSelectExample.pageTexts(
                PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().get(0).getFilePath()).get(0);
        for (String value : new String[] {"SO-UNSAVED-9", "华东贸易有限公司", "Hex nut", "390.50"}) {
            assertTrue(value + " missing in:\n" + page, page.contains(value));
        }
    }

    /**
     * Prints bills 1001 and 1002 with newTplId, then OLD_JOBS, all under taskId. It fails the
     * calling test if the runner reports an exception, and otherwise returns the feedbacks array.
     */
    private static JSONArray run(String taskId, String newTplId) throws Exception {
        // fullPath: the client's path, which the task puts in its request context (here shared by the tests)
        JSONObject params = JSON.parseObject("{\"printdataprovidertype\": \"billForm\", \"pkids\": \"[1001,1002]\","
                + " \"formid\": \"demo_salebill\", \"pageid\": \"p1\", \"lang\": \"zh_CN\"}");
        params.put("fullPath", RequestContext.get().getClientFullContextPath());
        params.put("printTaskId", taskId);
        // The new template comes from the caller, so one helper covers both the valid template and
        // the missing one.
        params.put("newDefaultTplId", newTplId);
        params.put("oldPrintJobs", OLD_JOBS);
        JSONObject r = FormHost.task(Arrays.asList(PrintTask.class.getName(), params.toJSONString()));
        assertEquals(null, r.get("exception"));
        return r.getJSONArray("feedbacks");
    }
}
