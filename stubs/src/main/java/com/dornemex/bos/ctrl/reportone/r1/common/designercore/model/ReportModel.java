package com.dornemex.bos.ctrl.reportone.r1.common.designercore.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.dornemex.bos.ctrl.reportone.r1.print.designer.model.PrintInfo;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;

/**
 * Host stand-in: the old engine's report model read from an old-format template: the page
 * (PrintInfo) and its elements, each placed in 0.1 mm units (LOM) relative to the page margins.
 * An element is a text, a picture or a data grid (columns, and rows of cells); a bound element
 * takes the value of a field of its data source (the main entity, or an entry for a grid).
 */
public class ReportModel {

    private String key;

    private String name;

    private String mainDataSource;

    private PrintInfo printInfo = new PrintInfo();

    private final List<Element> elements = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The number of the form the template prints. */
    public String getMainDataSource() {
        return mainDataSource;
    }

    public void setMainDataSource(String mainDataSource) {
        this.mainDataSource = mainDataSource;
    }

    public PrintInfo getPrintInfo() {
        return printInfo;
    }

    public void setPrintInfo(PrintInfo printInfo) {
        this.printInfo = printInfo;
    }

    /** The page's elements, in template order. */
    public List<Element> getElements() {
        return elements;
    }

    /**
     * The fields the elements are bound to, qualified from the main entity ("billno",
     * "entryentity.qty").
     */
    public Set<String> getUseFields() {
        Set<String> fields = new LinkedHashSet<>();
        for (Element e : elements) {
            if (e.field != null && e.grid == null) {
                fields.add(e.field);
            }
            if (e.grid != null) {
                for (GridRow row : e.grid.rows) {
                    for (GridCell cell : row.cells) {
                        if (cell != null && cell.field != null) {
                            fields.add(e.dataSource == null ? cell.field : e.dataSource + "." + cell.field);
                        }
                    }
                }
            }
        }
        return fields;
    }

    /** A page element. */
    public static class Element {
        public String key;
        /** text, picture or grid */
        public String kind;
        /** class name of the exporter turning it into painters */
        public String exporter;
        public int x;
        public int y;
        public int width;
        public int height;
        public StyleAccess style = new StyleAccess();
        /** data source key (null: the main entity) */
        public String dataSource;
        /** bound field, relative to the data source; null when not bound */
        public String field;
        /** fixed text (not bound) */
        public String text;
        public String format;
        /** pictures: "stretch", "fit", "original" */
        public String displayMode;
        /** pictures: uploaded picture (URL) */
        public String imageKey;
        /** grids */
        public Grid grid;
    }

    /** A data grid: its columns and row definitions. */
    public static class Grid {
        public final List<GridColumn> columns = new ArrayList<>();
        public final List<GridRow> rows = new ArrayList<>();
    }

    public static class GridColumn {
        public String id;
        public int width;
        public boolean printable = true;
        public boolean mergeDetail;
        public final List<String> sumColKeys = new ArrayList<>();
    }

    public static class GridRow {
        /** title, detail, Statistic, group */
        public String rowType;
        public int height;
        public StyleAccess style = new StyleAccess();
        /** cells by column index; null where the row has none */
        public final List<GridCell> cells = new ArrayList<>();
    }

    public static class GridCell {
        public String key;
        public StyleAccess style = new StyleAccess();
        /** entry field, null when not bound */
        public String field;
        public String text;
        public String format;
        /** controls inside the cell, placed relative to it */
        public final List<Element> children = new ArrayList<>();
    }
}
