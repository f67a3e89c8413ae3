package com.dornemex.bos.ctrl.reportone.r1.print.engine;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.dornemex.bos.ctrl.common.variant.SyntaxErrorException;
import com.dornemex.bos.ctrl.common.variant.Variant;
import com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.ReportModel;
import com.dornemex.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.AbstractPrintWidgetText;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.IPrintWidget;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.PWPicture;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.PWText;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.AbstractPWDataGridRow;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDataGrid;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDataGridCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDataGridColumn;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDetailRow;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWFixedRow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.plugin.args.DynamicColumnArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Host stand-in: a report model joined to its data. createPages() asks the data provider for the
 * bills to print and lays one page per bill (one blank page when there is none): texts and
 * pictures take their bound field's value, a data grid prints its title rows, one detail row per
 * entry row and its statistic rows (a bound statistic cell prints the total of its field). The
 * print plug-ins are asked for dynamic grid columns and sensitive fields once, and before and
 * after each element's output.
 */
public class RuntimeModel {

    private static final Log log = LogFactory.getLog(RuntimeModel.class);

    private final ReportModel reportModel;
    private String pdfName;
    private String pageId;
    private String pkId;
    private PrintServicePluginProxy pluginProxy;
    private IPrintDataProvider dataProvider;
    private WaterMark waterMark;
    private SensitiveArgs sensitiveArgs;
    private final Map<String, List<DynamicColumnArgs.DynamicColumn>> dynamicColumns = new HashMap<>();

    public RuntimeModel(ReportModel reportModel) {
        this.reportModel = reportModel;
    }

    public ReportModel getReportModel() {
        return reportModel;
    }

    public String getPdfName() {
        return pdfName;
    }

    public void setPdfName(String pdfName) {
        this.pdfName = pdfName;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public PrintServicePluginProxy getPluginProxy() {
        return pluginProxy;
    }

    public void setPluginProxy(PrintServicePluginProxy pluginProxy) {
        this.pluginProxy = pluginProxy;
    }

    public WaterMark getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(WaterMark waterMark) {
        this.waterMark = waterMark;
    }

    /** Joins the model to the provider of its data (the data sources are the provider's). */
    public void hookDataProvider(IPrintDataProvider provider, Map<String, Object> dataSources) {
        this.dataProvider = provider;
    }

    public IPrintDataProvider getDataProvider() {
        return dataProvider;
    }

    /** The printed pages, one per bill. */
    public List<RuntimePage> createPages() {
        List<DynamicObject> bills = dataProvider == null ? Collections.emptyList()
                : dataProvider.loadData(reportModel.getUseFields());
        if (pluginProxy != null) {
            sensitiveArgs = new SensitiveArgs(this);
            pluginProxy.fireBeforeDesensitive(sensitiveArgs);
            for (ReportModel.Element e : reportModel.getElements()) {
                if (e.grid != null) {
                    DynamicColumnArgs args = new DynamicColumnArgs(e.key, e.dataSource);
                    pluginProxy.fireAddDynamicColumns(args);
                    dynamicColumns.put(e.key, args.getColumns());
                }
            }
        }
        List<RuntimePage> pages = new ArrayList<>();
        if (bills == null || bills.isEmpty()) {
            pages.add(page(null));
        } else {
            for (DynamicObject bill : bills) {
                pages.add(page(bill));
            }
        }
        return pages;
    }

    private RuntimePage page(DynamicObject bill) {
        RuntimePage page = new RuntimePage(reportModel.getPrintInfo());
        for (ReportModel.Element e : reportModel.getElements()) {
            page.getWidgets().add(widget(e, bill, reportModel.getMainDataSource()));
        }
        return page;
    }

    private IPrintWidget widget(ReportModel.Element e, DynamicObject row, String ds) {
        Rectangle rect = new Rectangle(e.x, e.y, e.width, e.height);
        if ("grid".equals(e.kind)) {
            return grid(e, row);
        }
        Object raw = e.field != null ? value(row, e.field) : null;
        if ("picture".equals(e.kind)) {
            PWPicture p = new PWPicture();
            p.setKey(e.key);
            p.setRectangle(rect);
            p.setStyleAccess(e.style.copy());
            p.setExporterName(e.exporter);
            Object v = e.field != null ? raw : e.imageKey;
            v = beforeOutput(e.key, ds, e.field, v, row);
            p.setOutputValue(new Variant(v));
            p.setScaleType("stretch".equals(e.displayMode) ? PWPicture.SCALE_STRETCH
                    : "original".equals(e.displayMode) ? PWPicture.SCALE_ORIGINAL : PWPicture.SCALE_FIT);
            return p;
        }
        PWText t = new PWText();
        t.setKey(e.key);
        t.setRectangle(rect);
        t.setStyleAccess(e.style.copy());
        t.setExporterName(e.exporter);
        t.setFormat(e.format);
        fill(t, e.key, ds, e.field, e.field != null ? raw : e.text, row);
        return t;
    }

    private PWDataGrid grid(ReportModel.Element e, DynamicObject bill) {
        PWDataGrid g = new PWDataGrid();
        g.setKey(e.key);
        g.setStyleAccess(e.style.copy());
        g.setExporterName(e.exporter);
        List<DynamicColumnArgs.DynamicColumn> dyn = dynamicColumns.getOrDefault(e.key, Collections.emptyList());
        int width = 0;
        for (ReportModel.GridColumn c : e.grid.columns) {
            PWDataGridColumn col = new PWDataGridColumn();
            col.setId(c.id);
            col.setWidth(c.width);
            col.setPrintable(c.printable);
            col.setMergeDetailCol(c.mergeDetail);
            col.getSumColKeys().addAll(c.sumColKeys);
            g.getOutputColumns().add(col);
            width += c.printable ? c.width : 0;
        }
        for (int i = 0; i < dyn.size(); i++) {
            PWDataGridColumn col = new PWDataGridColumn();
            col.setId("dynamic" + i);
            col.setWidth(Math.round(dyn.get(i).getWidth() * 10f));
            g.getOutputColumns().add(col);
            width += col.getWidth();
        }
        List<DynamicObject> rows = entryRows(bill, e.dataSource);
        int height = 0;
        for (ReportModel.GridRow def : e.grid.rows) {
            if ("detail".equalsIgnoreCase(def.rowType)) {
                for (DynamicObject r : rows) {
                    height += addRow(g, new PWDetailRow(), def, e, r, null, dyn);
                }
            } else if (!"group".equalsIgnoreCase(def.rowType)) {
                boolean stat = "statistic".equalsIgnoreCase(def.rowType);
                height += addRow(g, new PWFixedRow(def.rowType), def, e, null, stat ? rows : null, dyn);
            }
        }
        g.setRectangle(new Rectangle(e.x, e.y, width, height));
        return g;
    }

    /** Adds a row; detail rows take values from the entry row, statistic rows total them. */
    private int addRow(PWDataGrid g, AbstractPWDataGridRow row, ReportModel.GridRow def, ReportModel.Element grid,
            DynamicObject entryRow, List<DynamicObject> totalOver, List<DynamicColumnArgs.DynamicColumn> dyn) {
        row.setHeight(def.height);
        row.setStyleAccess(def.style.copy());
        int n = grid.grid.columns.size();
        for (int i = 0; i < n; i++) {
            ReportModel.GridCell def2 = i < def.cells.size() ? def.cells.get(i) : null;
            if (def2 == null) {
                row.getCells().add(null);
                continue;
            }
            PWDataGridCell cell = cell(def2.key, grid.grid.columns.get(i).width, def.height, def2.style, def2.format);
            Object raw;
            if (def2.field == null) {
                raw = def2.text;
            } else if (totalOver != null) {
                raw = total(totalOver, def2.field);
            } else {
                raw = value(entryRow, def2.field);
            }
            fill(cell, def2.key, grid.dataSource, def2.field, raw, entryRow);
            for (ReportModel.Element child : def2.children) {
                cell.getChildren().add(widget(child, entryRow, grid.dataSource));
            }
            row.getCells().add(cell);
        }
        for (int i = 0; i < dyn.size(); i++) {
            DynamicColumnArgs.DynamicColumn dc = dyn.get(i);
            PWDataGridCell cell = cell(grid.key + "_dynamic" + i, Math.round(dc.getWidth() * 10f), def.height,
                    new StyleAccess(), null);
            cell.getStyleAccess().merge(row.getStyleAccess(), 0x1111);
            Object raw = row instanceof PWDetailRow ? value(entryRow, dc.getFieldKey())
                    : "title".equalsIgnoreCase(def.rowType) ? dc.getTitle()
                    : totalOver != null ? total(totalOver, dc.getFieldKey()) : null;
            fill(cell, cell.getKey(), grid.dataSource, dc.getFieldKey(), raw, entryRow);
            row.getCells().add(cell);
        }
        g.getOutputRows().add(row);
        return def.height;
    }

    private static PWDataGridCell cell(String key, int width, int height, StyleAccess style, String format) {
        PWDataGridCell cell = new PWDataGridCell();
        cell.setKey(key);
        cell.setRectangle(new Rectangle(0, 0, width, height));
        cell.setStyleAccess(style.copy());
        cell.setFormat(format);
        cell.setExporterName("com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.impl.StringNode_W2V");
        return cell;
    }

    /** Sets a text widget's value: plug-ins first, then masking, then the format. */
    private void fill(AbstractPrintWidgetText w, String key, String ds, String field, Object raw, DynamicObject row) {
        Object v = beforeOutput(key, ds, field, raw, row);
        v = display(v);
        if (field != null && v != null && sensitiveArgs != null && sensitiveArgs.contain(field)) {
            v = desensitive(field, v.toString());
        }
        w.setOriValue(v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
        w.setValue(new Variant(v));
        w.formatOutput();
        if (pluginProxy != null) {
            OutputElementArgs after = new OutputElementArgs(key, ds, field, w.getOutputText(), row);
            pluginProxy.fireAfterOuputElement(after);
            if (after.getOutputValue() != null && !after.getOutputValue().equals(w.getOutputText())) {
                w.setOutputText(after.getOutputValue().toString());
            }
        }
    }

    private Object beforeOutput(String key, String ds, String field, Object value, DynamicObject row) {
        if (pluginProxy == null) {
            return value;
        }
        OutputElementArgs args = new OutputElementArgs(key, ds, field, value, row);
        pluginProxy.fireBeforeOuputElement(args);
        return args.getOutputValue();
    }

    private String desensitive(String field, String text) {
        SensitiveArgs.SensitiveRule rule = sensitiveArgs.getRule(field);
        if (rule != null && rule.regex != null && Pattern.matches(rule.regex, text)) {
            return text.replaceAll(rule.regex, rule.replacement);
        }
        return sensitiveArgs.getDesensitiveFun().handle(field, text);
    }

    /** The total of a field over rows, added as expression values; null when all are empty. */
    private static Object total(List<DynamicObject> rows, String field) {
        Variant sum = null;
        for (DynamicObject r : rows) {
            Object v = value(r, field);
            if (v == null) {
                continue;
            }
            Variant next = new Variant(v);
            try {
                sum = sum == null ? next : sum.add(next);
            } catch (SyntaxErrorException ex) {
                log.error("打印：合计字段 " + field + " 出错：" + ex.getMessage());
                return null;
            }
        }
        return sum == null ? null : sum.getValue();
    }

    private static List<DynamicObject> entryRows(DynamicObject bill, String entryKey) {
        if (bill == null || entryKey == null) {
            return Collections.emptyList();
        }
        Object v = value(bill, entryKey);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : Collections.emptyList();
    }

    /**
     * The value at a field path ("customer.name", "entryentity.qty": the first entry row); null
     * when the path does not exist.
     */
    static Object value(DynamicObject obj, String path) {
        Object current = obj;
        for (String part : path.split("\\.")) {
            if (current instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) current;
                current = c.isEmpty() ? null : c.get(0);
            }
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) current;
            if (o.getDynamicObjectType().getProperty(part) == null) {
                return null;
            }
            current = o.get(part);
        }
        return current;
    }

    /** Referenced objects print their name (else number, else key); lists are joined. */
    private static Object display(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            for (String p : new String[] {"name", "number"}) {
                if (o.getDynamicObjectType().getProperty(p) != null && o.get(p) != null) {
                    return o.get(p).toString();
                }
            }
            return o.getPkValue();
        }
        if (v instanceof Collection && !(v instanceof DynamicObjectCollection)) {
            List<String> parts = new ArrayList<>();
            for (Object x : (Collection<?>) v) {
                Object d = display(x);
                parts.add(d == null ? "" : d.toString());
            }
            return String.join(",", parts);
        }
        return v;
    }
}
