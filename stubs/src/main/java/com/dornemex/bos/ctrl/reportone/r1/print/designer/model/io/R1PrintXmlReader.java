package com.dornemex.bos.ctrl.reportone.r1.print.designer.model.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dornemex.bos.ctrl.reportone.r1.common.R1Exception;
import com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.ReportModel;
import com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.io.DataXmlTrans;
import com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.io.IR1XmlReader;
import com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.io.NodeXmlTrans;
import com.dornemex.bos.ctrl.reportone.r1.print.designer.model.PrintInfo;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintFormAp;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.print.control.BaseContainer;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.DataCell;
import kd.bos.metadata.print.control.DataGrid;
import kd.bos.metadata.print.control.DataRow;
import kd.bos.metadata.print.control.Image;
import kd.bos.metadata.print.control.LayoutColumn;

/**
 * Host stand-in: reads an old-format template (PrintMetadata) into a report model. It takes the
 * controls on the page whose type the transform chain names; sizes in mm become 0.1 mm (LOM).
 */
public class R1PrintXmlReader implements IR1XmlReader {

    private final Map<String, NodeXmlTrans> nodes = new HashMap<>();

    @Override
    public void setXmlTransChain(ArrayList xmlTransChain) {
        nodes.clear();
        for (Object o : xmlTransChain) {
            NodeXmlTrans n = (NodeXmlTrans) o;
            nodes.put(n.getControlType(), n);
        }
    }

    @Override
    public ReportModel fromXml(PrintMetadata metadata, DataXmlTrans dataTrans) throws R1Exception {
        if (metadata == null) {
            throw new R1Exception("print template missing");
        }
        if (nodes.isEmpty()) {
            throw new R1Exception("print node configuration empty");
        }
        PrintFormAp ap = metadata.getRootAp() == null ? new PrintFormAp() : metadata.getRootAp();
        ReportModel rm = new ReportModel();
        rm.setKey(metadata.getKey());
        rm.setName(metadata.getName() == null ? metadata.getKey() : metadata.getName().getLocaleValue());
        rm.setMainDataSource(MetadataDao.getNumberById(metadata.getEntityId()));
        rm.setPrintInfo(printInfo(ap));
        for (BaseControl<?> item : metadata.getItems()) {
            boolean onPage = item.getParentId() == null || item.getParentId().equals(ap.getId());
            if (onPage && nodes.containsKey(item.getClass().getSimpleName())) {
                rm.getElements().add(element(item, dataTrans, rm.getMainDataSource()));
            }
        }
        return rm;
    }

    private ReportModel.Element element(BaseControl<?> c, DataXmlTrans dataTrans, String mainDs) {
        NodeXmlTrans node = nodes.get(c.getClass().getSimpleName());
        ReportModel.Element e = new ReportModel.Element();
        e.key = c.getKey() == null ? c.getId() : c.getKey();
        e.kind = node.getKind();
        e.exporter = node.getExporter();
        e.x = lom(c.getX());
        e.y = lom(c.getY());
        e.width = lom(c.getWidth());
        e.height = lom(c.getHeight());
        e.style = style(c);
        e.format = c.getFormat();
        String ds = dataTrans.dataSourceKey(c.getDataSource());
        if (c instanceof DataGrid) {
            e.dataSource = ds;
            e.grid = grid((DataGrid) c, dataTrans, ds);
            return e;
        }
        if (isBound(c)) {
            String field = dataTrans.field(ds, c.getBindField());
            // 表头字段相对单据；绑定分录的字段带上分录标识
            e.field = ds == null || ds.equals(mainDs) ? field : ds + "." + field;
        } else {
            e.text = text(c);
        }
        if (c instanceof Image) {
            e.displayMode = ((Image) c).getDisplayMode();
            e.imageKey = ((Image) c).getImageKey();
        }
        return e;
    }

    private ReportModel.Grid grid(DataGrid g, DataXmlTrans dataTrans, String ds) {
        ReportModel.Grid grid = new ReportModel.Grid();
        List<DataRow> rows = new ArrayList<>();
        for (BaseControl<?> child : g.get()) {
            if (child instanceof LayoutColumn) {
                LayoutColumn lc = (LayoutColumn) child;
                ReportModel.GridColumn col = new ReportModel.GridColumn();
                col.id = lc.getKey() == null ? lc.getId() : lc.getKey();
                col.width = lom(lc.getWidth());
                col.printable = lc.isPrintable();
                col.mergeDetail = lc.isMergeDetail();
                if (lc.getSumColumns() != null) {
                    for (String k : lc.getSumColumns().split(",")) {
                        if (!k.trim().isEmpty()) {
                            col.sumColKeys.add(k.trim());
                        }
                    }
                }
                grid.columns.add(col);
            } else if (child instanceof DataRow) {
                rows.add((DataRow) child);
            }
        }
        for (DataRow r : rows) {
            ReportModel.GridRow row = new ReportModel.GridRow();
            row.rowType = r.getRowType() == null ? "detail" : r.getRowType();
            row.height = lom(r.getHeight());
            row.style = style(r);
            for (int i = 0; i < grid.columns.size(); i++) {
                row.cells.add(null);
            }
            for (BaseControl<?> child : r.get()) {
                if (!(child instanceof DataCell) || child.getIndex() < 0 || child.getIndex() >= grid.columns.size()) {
                    continue;
                }
                DataCell dc = (DataCell) child;
                ReportModel.GridCell cell = new ReportModel.GridCell();
                cell.key = dc.getKey() == null ? dc.getId() : dc.getKey();
                cell.style = style(dc);
                cell.format = dc.getFormat();
                if (isBound(dc)) {
                    cell.field = dataTrans.field(ds, dc.getBindField());
                } else {
                    cell.text = text(dc);
                }
                for (BaseControl<?> inner : ((BaseContainer<?>) dc).get()) {
                    if (nodes.containsKey(inner.getClass().getSimpleName()) && !(inner instanceof DataGrid)) {
                        ReportModel.Element ie = element(inner, dataTrans, ds);
                        // 单元格内控件绑定分录字段：相对分录行
                        if (ie.field != null && ds != null && ie.field.startsWith(ds + ".")) {
                            ie.field = ie.field.substring(ds.length() + 1);
                        }
                        cell.children.add(ie);
                    }
                }
                row.cells.set(dc.getIndex(), cell);
            }
            grid.rows.add(row);
        }
        return grid;
    }

    private static boolean isBound(BaseControl<?> c) {
        if (c.getBindField() == null || c.getBindField().trim().isEmpty()) {
            return false;
        }
        return c.getBindType() == null || "field".equals(c.getBindType());
    }

    private static String text(BaseControl<?> c) {
        if (c.getBindText() != null) {
            return c.getBindText().getLocaleValue();
        }
        if (c instanceof kd.bos.metadata.print.control.Label && c.getName() != null) {
            return c.getName().getLocaleValue();
        }
        return null;
    }

    private static StyleAccess style(BaseControl<?> c) {
        StyleAccess s = new StyleAccess();
        s.fontName = c.getFontName();
        s.fontSize = c.getFontSize() > 0 ? c.getFontSize() : null;
        s.bold = c.isBold() ? Boolean.TRUE : null;
        s.italic = c.isItalic() ? Boolean.TRUE : null;
        s.underLine = c.isUnderLine() ? Boolean.TRUE : null;
        s.wrapText = c.isWrapText() ? Boolean.TRUE : null;
        s.shrink = c.isShrink() ? Boolean.TRUE : null;
        s.horAlign = c.getHorAlignment();
        s.verAlign = c.getVerAlignment();
        s.foreColor = c.getForeColor();
        s.backColor = c.getBackColor();
        if (c.isBorder()) {
            s.borderLeft = Boolean.TRUE;
            s.borderRight = Boolean.TRUE;
            s.borderTop = Boolean.TRUE;
            s.borderBottom = Boolean.TRUE;
        }
        return s;
    }

    private static PrintInfo printInfo(PrintFormAp ap) {
        PrintInfo info = new PrintInfo();
        int[] size = paperSize(ap.getPaper());
        int w = ap.getWidth() == null ? size[0] : lom(ap.getWidth());
        int h = ap.getHeight() == null ? size[1] : lom(ap.getHeight());
        boolean landscape = "landscape".equalsIgnoreCase(ap.getPaperDirection());
        if (landscape && w < h || !landscape && ap.getWidth() == null && w > h) {
            int t = w;
            w = h;
            h = t;
        }
        info.setWidth(w);
        info.setHeight(h);
        info.setMarginLeft(lom(ap.getMarginLeft()));
        info.setMarginTop(lom(ap.getMarginTop()));
        info.setMarginRight(lom(ap.getMarginRight()));
        info.setMarginBottom(lom(ap.getMarginBottom()));
        return info;
    }

    /** Paper sizes in 0.1 mm; A4 when the name is unknown. */
    private static int[] paperSize(String paper) {
        if (paper == null) {
            return new int[] {2100, 2970};
        }
        switch (paper.toUpperCase()) {
            case "A3":
                return new int[] {2970, 4200};
            case "A5":
                return new int[] {1480, 2100};
            case "B4":
                return new int[] {2500, 3530};
            case "B5":
                return new int[] {1760, 2500};
            default:
                return new int[] {2100, 2970};
        }
    }

    /** A length text such as "12.5mm" (or "12.5") in 0.1 mm; 0 when missing or unreadable. */
    static int lom(LocaleString value) {
        if (value == null || value.getLocaleValue() == null) {
            return 0;
        }
        String t = value.getLocaleValue().trim().toLowerCase();
        if (t.endsWith("mm")) {
            t = t.substring(0, t.length() - 2).trim();
        }
        try {
            return Math.round(Float.parseFloat(t) * 10f);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
