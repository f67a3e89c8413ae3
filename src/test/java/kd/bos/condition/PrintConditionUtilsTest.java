/*
 * Checks how print conditions route bills to templates. The example input is loaded once for the
 * class. haveNewPrintCondition and getMatchIdsWithTemplate are asked which forms have conditions
 * and which bills meet them. newPrintCondition is then run through a FormView to see the jobs it
 * returns and the template-picker action it queues for bills that meet no condition.
 */
package kd.bos.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.Tuple;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.print.PrintSelectExample;
import kd.bos.mvc.form.FormView;
import kd.bos.print.PrintJob;

/**
 * Print jobs chosen by the print conditions of the example input (see PrintSelectExample): bills of
 * customer C001 (bill 1001, not 1002) print with the template demo_tpl_salebill.
 */
public class PrintConditionUtilsTest {

    /**
     * Runs once for the whole class, because both tests only read the example data and never write
     * it.
     */
    @BeforeClass
    public static void loadExampleInput() throws Exception {
        PrintSelectExample.load();
    }

    @Test
    public void billsAreMatchedToTheTemplatesWhoseConditionsTheyMeet() {
        assertTrue(PrintConditionUtils.haveNewPrintCondition("demo_salebill"));
        assertFalse(PrintConditionUtils.haveNewPrintCondition("demo_customer"));
        // Bill 1001 meets the condition and 1002 does not, so only 1001 is listed under
        // demo_tpl_salebill.
        assertEquals(Collections.singletonMap("demo_tpl_salebill", Arrays.asList(1001L)),
                PrintConditionUtils.getMatchIdsWithTemplate("demo_salebill", Arrays.asList(1001L, 1002L)));
    }

    @Test
    public void billsMeetingNoConditionAreLeftToTheTemplatePicker() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("demo_salebill");
        FormView bill = new FormView(p);
        // When every bill meets a condition, item1 is 1 and the view gets no action.
        assertEquals(Integer.valueOf(1), PrintConditionUtils.newPrintCondition(bill, "demo_salebill", "print",
                Arrays.asList(1001L), null).item1);
        assertTrue(bill.getActions().isEmpty());

        Tuple<Integer, List<PrintJob>> part = PrintConditionUtils.newPrintCondition(bill, "demo_salebill", "print",
                Arrays.asList(1001L, 1002L), null);

        // One bill is left over here, so item1 is 0, but the job for the matched bill 1001 still
        // comes back.
        assertEquals(Integer.valueOf(0), part.item1);
        PrintJob job = part.item2.get(0);
        assertEquals("demo_tpl_salebill", job.getTemplateId());
        assertEquals("[1001]", String.valueOf(job.getBillIds()));
        assertEquals(1, part.item2.size());
        Map<String, Object> shown = bill.getActions().get(0);
        assertEquals("bos_selecttemplate", shown.get("formId"));
        Map<?, ?> params = (Map<?, ?>) shown.get("customParams");
        // The picker is given only the unmatched bill 1002.
        assertEquals(Arrays.asList(1002L), params.get("pkids"));
        assertEquals(job.getName(), params.get("jobname"));
        // The matched template goes in as a JSON array string.
        assertEquals("[\"demo_tpl_salebill\"]", params.get("invisibleFilterTemplateId"));
        assertEquals("批量打印时，存在不满足条件的数据，请选择打印模板。", params.get("text"));
        // The built jobs travel as a fastjson string, so they are parsed back to check that they
        // hold bill 1001.
        List<PrintJob> newJobs = JSON.parseArray((String) params.get("newPrintJobs"), PrintJob.class);
        assertEquals("[1001]", String.valueOf(newJobs.get(0).getBillIds()));
        assertFalse(params.containsKey("oldPrintJobs"));
    }
}
