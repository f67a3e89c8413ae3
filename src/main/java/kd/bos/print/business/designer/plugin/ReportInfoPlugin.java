/*
 * Shows the overview page of a metadata conversion report. Before binding, the reportJson custom
 * parameter is parsed into a MetaUpdatReport, and every exception in its fixTips lists becomes one
 * row of the detail grid, with control name, message and help shown as name, result and
 * suggestion. Any failure while parsing or filling is shown as an error notification instead of
 * being thrown.
 */
package kd.bos.print.business.designer.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.print.business.metedata.bean.MetaUpdatReport;
import kd.bos.print.business.metedata.transformer.convert.ConversionException;

/**
 *@Description:元数据转换IOT-以报告的结果章节确认概览
 */
public class ReportInfoPlugin extends AbstractListPlugin {

    private static final String BARCHARTAP = "barchartap";
    private static final String POINTLINECHARTAP = "pointlinechartap";
    private static final String HISTOGRAMCHARTAP = "histogramchartap";
    private static final String PIECHARTAP = "piechartap";
    private static final String BOS_FORM_CORE = "bos-form-core";
    private static final String TIPS_ENTRY = "entryentity";  //提示
    private static final String REPAIR_ENTRY = "repairentry";  //手工修复
    private static final String UNREPAIR_ENTRY = "entryentity11";//不可修复的
    /**
     * Set by both beforeBindData and initEntryVaule from the same reportJson parameter.
     */
    private MetaUpdatReport metaUpdatReport;

    /**
     * Parses the report into the field only; it creates no rows.
     */
    private void initEntryVaule() {
        //解析最终的MetaUpdatReport
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String reportJson = (String) showParameter.getCustomParam("reportJson");
        metaUpdatReport = JSONObject.parseObject(reportJson,MetaUpdatReport.class);

    }

    @Override
    public void beforeBindData(EventObject e) {
        try {
            //解析最终的MetaUpdatReport
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String reportJson = (String) showParameter.getCustomParam("reportJson");
            metaUpdatReport = JSONObject.parseObject(reportJson,MetaUpdatReport.class);
            HashMap<String, List<ConversionException>> map = metaUpdatReport.getFixTips();
            List<ConversionException> conversionExceptions = new ArrayList<>();
            // i counts rows across the merged list, so rows run from 0 to size minus 1 in merged
            // order; for example, 2 tips and 3 manual entries give rows 0 to 4.
            int i = 0;
            // Every fixTips list is merged into one detail grid, one row per exception, in the
            // HashMap's iteration order.
            for(Map.Entry<String,List<ConversionException>>  entry:map.entrySet()){
                conversionExceptions.addAll(entry.getValue());
            }
            // With no exceptions, no rows are created; clearNoDataRow then removes any empty rows.
            if(conversionExceptions.size()>0){
                this.getModel().batchCreateNewEntryRow("detail", conversionExceptions.size());
                for (ConversionException c : conversionExceptions) {
                    this.getModel().setValue("name", c.getControlName(), i);
                    this.getModel().setValue("result", c.getMessage(), i);
                    this.getModel().setValue("suggestion", c.getHelp(), i);
                    i++;
                }
            }
            this.getModel().clearNoDataRow();
        }catch (Exception ex){
            // String.valueOf turns a null exception message into the text null rather than failing
            // again.
            this.getView().showErrorNotification(String.valueOf(ex.getMessage()));
        }
    }
}
