/*
 * Shows the detail page of a metadata conversion report. The form's reportJson custom parameter is
 * parsed into a MetaUpdatReport, and before binding its fixTips lists fill three entry grids;
 * after binding, its conversion rate, remark and control counts fill a label and a pie chart. Row
 * clicks on any grid copy that row's help text into the solution label. Clicks on the four chart
 * controls clear all three grids and rebuild them from the same JSON. metaUpdatReport is shared
 * state and is reassigned on each parse.
 */
package kd.bos.print.business.designer.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.print.business.metedata.bean.MetaUpdatReport;
import kd.bos.print.business.metedata.transformer.convert.ConversionException;

/**
 *@Description:元数据转换IOT-以报告的结果章节确认详情
 */
public class ReportDetailPlugin extends AbstractListPlugin implements RowClickEventListener {

    /**
     * Keys of the four chart controls; all four are registered for clicks in initialize and
     * matched again in click.
     */
    private static final String BARCHARTAP = "barchartap";
    private static final String POINTLINECHARTAP = "pointlinechartap";
    private static final String HISTOGRAMCHARTAP = "histogramchartap";
    private static final String PIECHARTAP = "piechartap";
    /**
     * Resource project name used to load the bar chart's localized axis and series labels.
     */
    private static final String BOS_FORM_CORE = "bos-form-core";
    /**
     * Each grid key has its own field set and help column: tips1 to tips3 with help1, repair1 to
     * repair3 with help2, and tips111, tips211, tips311 with help3.
     */
    private static final String TIPS_ENTRY = "entryentity";  //提示
    private static final String REPAIR_ENTRY = "repairentry";  //手工修复
    private static final String UNREPAIR_ENTRY = "entryentity11";//不可修复的
    /**
     * Holds the last parsed report; beforeBindData, afterBindData and click each reassign it, and
     * the chart and entry helpers read it.
     */
    private MetaUpdatReport metaUpdatReport;

    @Override
    public void initialize() {
        super.initialize();
        // Row clicks on all three grids go to entryRowClick, which updates the help label.
        setRowClick(TIPS_ENTRY);
        setRowClick(REPAIR_ENTRY);
        setRowClick(UNREPAIR_ENTRY);
        this.addClickListeners(new String[]{BARCHARTAP,HISTOGRAMCHARTAP,POINTLINECHARTAP,PIECHARTAP});
    }
    /**
     * The control for the key is used as an EntryGrid, so the key must name an entry grid on this
     * form.
     */
    private void setRowClick(String key){
        EntryGrid entryGrid = this.getControl(key);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {

        // The grids are filled before binding so that the bound view already shows their rows.
        this.initEntryVaule();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //解析最终的MetaUpdatReport
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String reportJson = (String) showParameter.getCustomParam("reportJson");
        // The report is parsed again here because labels and charts are filled after the entries
        // were bound.
        metaUpdatReport = JSONObject.parseObject(reportJson,MetaUpdatReport.class);
        Label label = this.getControl("labeldesc");
        // The label shows the conversion rate and the general remark on two lines, joined by a
        // newline.
        label.setText(metaUpdatReport.getConversionRate()+"\n"+metaUpdatReport.getGeneralRemark());
        this.setPiechar();
        this.setBarchar();
    }
    private void setPiechar(){
        Control pieChart = this.getControl("piechartap");
        // If the control is missing or is not a PieChart, the instanceof check is false and
        // nothing is drawn.
        if(pieChart instanceof PieChart){
            PieChart chart = (PieChart)pieChart;
            PieSeries series = chart.createSeries("控件转换率");
            // Success is controls minus errors; 50 controls with 4 errors gives slices of 46 and
            // 4.
            series.addData(new ItemValue("成功",metaUpdatReport.getControlsNum()-metaUpdatReport.getErrorControlsNum()));
            series.addData(new ItemValue("失败",metaUpdatReport.getErrorControlsNum()));

            // Data is bound only after every series item has been added.
            chart.bindData(null);
        }
    }

    /**
     * Categories go on the y-axis and values run along the x-axis, so each control type is drawn
     * as a horizontal bar.
     */
    private void setBarchar() {
        Control barChart = this.getControl("barchartap");
        if (barChart instanceof BarChart) {
            BarChart chart = (BarChart) barChart;
            chart.createXAxis(ResManager.loadKDString("x轴", "ReportDetailPlugin_0", BOS_FORM_CORE, new Object[0]));
            chart.createYAxis(ResManager.loadKDString("控件类型", "ReportDetailPlugin_1", BOS_FORM_CORE, new Object[0]), new String[]{"全部", "容器类", "文本类", "数据类"});
            BarSeries successSeries = chart.createSeries(ResManager.loadKDString("成功", "ReportDetailPlugin_2", BOS_FORM_CORE, new Object[0]));
            // These values are fixed in code and line up by position with the y-axis categories,
            // so the success series gives 10 for 全部 and 334 for 数据类; none of them is read from the
            // report.
            successSeries.setData(new Integer[]{10, 52, 200, 334});
            BarSeries tipSeries = chart.createSeries(ResManager.loadKDString("提示", "ReportDetailPlugin_3", BOS_FORM_CORE, new Object[0]));
            tipSeries.setData(new Integer[]{1, 2, 2, 3});
            BarSeries repairableSeries = chart.createSeries(ResManager.loadKDString("可修复", "ReportDetailPlugin_4", BOS_FORM_CORE, new Object[0]));
            repairableSeries.setData(new Integer[]{1, 2, 1, 0});
            // All three series share the stack "总量", so each control type shows one stacked bar.
            successSeries.setStack("总量");
            repairableSeries.setStack("总量");
            tipSeries.setStack("总量");

            chart.bindData(null);
        }
    }

    /**
    * @Description:初始化 三种分录类型的数据
    */
    private void initEntryVaule() {
        //解析最终的MetaUpdatReport
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String reportJson = (String) showParameter.getCustomParam("reportJson");
        metaUpdatReport = JSONObject.parseObject(reportJson,MetaUpdatReport.class);
        // fixTips must hold lists under "tips", "manual" and "error"; a missing key throws here
        // because size() is called on the result.
        if(metaUpdatReport.getFixTips().get("tips").size()>0){
            initTips();
        }
        // The repair and unrepairable grids are filled only when their lists are non-empty; an
        // empty list leaves that grid without rows.
        if(metaUpdatReport.getFixTips().get("manual").size()>0){
            initRepair();
        }
        if(metaUpdatReport.getFixTips().get("error").size()>0){
            initUnRepair();
        }

    }
    private void initTips(){
        List<ConversionException> conversionExceptions = metaUpdatReport.getFixTips().get("tips");
        // Rows are created in one batch, then filled by index i in list order, so row i shows
        // exception i.
        this.getModel().batchCreateNewEntryRow(TIPS_ENTRY, conversionExceptions.size());
        int i = 0;
        for (ConversionException e : conversionExceptions) {
            // Each grid has its own help column (help1, help2, help3), which entryRowClick reads
            // back for the clicked row.
            this.getModel().setValue("tips1", e.getControlName(), i);
            this.getModel().setValue("tips2", e.getName(), i);
            this.getModel().setValue("tips3", e.getMessage(), i);
            this.getModel().setValue("help1", e.getHelp(), i);
            i++;
        }
        // Only the tips grid sets the starting help text, from its first row; the caller
        // guarantees at least one row.
        this.setHelp(conversionExceptions.get(0).getHelp());
    }
    private void initRepair(){
        List<ConversionException> conversionExceptions = metaUpdatReport.getFixTips().get("manual");
        // Uses the same fill pattern as initTips, but writes into repairentry with the help text
        // in help2, and leaves the help label unchanged.
        this.getModel().batchCreateNewEntryRow(REPAIR_ENTRY, conversionExceptions.size());
        int i = 0;
        for (ConversionException e : conversionExceptions) {
            this.getModel().setValue("repair1", e.getControlName(), i);
            this.getModel().setValue("repair2", e.getName(), i);
            this.getModel().setValue("repair3", e.getMessage(), i);
            this.getModel().setValue("help2", e.getHelp(), i);
            i++;
        }
    }private void initUnRepair(){
        List<ConversionException> conversionExceptions = metaUpdatReport.getFixTips().get("error");
        // Uses the same fill pattern for the unrepairable grid, with the help text kept in help3.
        this.getModel().batchCreateNewEntryRow(UNREPAIR_ENTRY, conversionExceptions.size());
        int i = 0;
        for (ConversionException e : conversionExceptions) {
            this.getModel().setValue("tips111", e.getControlName(), i);
            this.getModel().setValue("tips211", e.getName(), i);
            this.getModel().setValue("tips311", e.getMessage(), i);
            this.getModel().setValue("help3", e.getHelp(), i);
            i++;
        }
    }
    /**
     * 设置解决方案
     */
    private void setHelp(String text){
        // labelap is the solution label; each call replaces its whole text.
        Label label = this.getControl("labelap");
        label.setText(text);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        // The clicked grid's entry key selects which help column to read, and evt.getRow() is the
        // clicked row's index, the same index used when the rows were filled.
        if(TIPS_ENTRY.equals(entryGrid.getEntryKey())){
            this.setHelp((String) this.getModel().getValue("help1", evt.getRow()));
        }
        if(REPAIR_ENTRY.equals(entryGrid.getEntryKey())){
            this.setHelp((String) this.getModel().getValue("help2", evt.getRow()));
        }
        if(UNREPAIR_ENTRY.equals(entryGrid.getEntryKey())){
            this.setHelp((String) this.getModel().getValue("help3", evt.getRow()));
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source is read as a Control to get its key; clicks on any other control get only the
        // parent handling.
        String key = ((Control)evt.getSource()).getKey();
        if (key.equals(BARCHARTAP) || key.equals(HISTOGRAMCHARTAP) || key.equals(POINTLINECHARTAP)|| key.equals(PIECHARTAP)) {
            // These controls are expected to fire a ChartClickEvent; the cast fails for any other
            // event type.
            final ChartClickEvent e = (ChartClickEvent)evt;
            //点击事件，获取数据实时更新。
            this.getModel().deleteEntryData(TIPS_ENTRY);
            this.getModel().deleteEntryData(REPAIR_ENTRY);
            this.getModel().deleteEntryData(UNREPAIR_ENTRY);
            // Entries are deleted first because initEntryVaule adds new rows in a batch without
            // clearing old ones, so without the deletes each click would append another copy of
            // every row.
            this.initEntryVaule();
            // The message shows the clicked series name, data item name and value taken from the
            // ChartClickEvent.
            this.getView().showMessage("SeriesName:" + e.getSeriesName() + "; Name:" + e.getName() + "; Value:" + e.getValue());
        }
    }
}
