/*
 * Finds the widgets that show the total page count. These are text elements bound to the system
 * datasource whose bind field contains getPageTotal(), and they are sought both in design elements
 * and in rendered widgets, looking inside containers and layout grid cells.
 * modifyDesignTotalWidgetId changes the IDs of such design elements. recoreTotalWidget records
 * rendered ones in a caller-owned map keyed by widget ID. removeTotalPageWidget takes the ones
 * holding text out of a page and returns their page positions as PageNumItems under the same IDs.
 */
package kd.bos.print.core.execute.render.painter.pwpainer.pagenum;

import io.searchbox.strings.StringUtils;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.StyleAttributes;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.model.IBindFieldSupport;
import kd.bos.print.core.model.designer.TextObject;
import kd.bos.print.core.model.designer.common.IContainer;
import kd.bos.print.core.model.designer.common.IElement;
import kd.bos.print.core.model.designer.grid.AbstractCell;
import kd.bos.print.core.model.designer.grid.AbstractGrid;
import kd.bos.print.core.model.designer.grid.AbstractRow;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidgetContainer;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.PWText;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;

public class PageNumUtil {

    /**
     * 判断是否总页签的控件
     */
    private static boolean isTotalTextObj(IElement widget) {
        // Only TextObject and AbstractCell are accepted, and both are then read through
        // IBindFieldSupport, so both types must implement it.
        if (!(widget instanceof TextObject) && !(widget instanceof AbstractCell)) {
            return false;
        }
        IBindFieldSupport pwText = (IBindFieldSupport) widget;
        String datasource = pwText.getDatasource();
        String bindField = pwText.getBindField();
        //如果绑定字段包含总页签且数据源是系统的就认定是总页签
        if (StringUtil.equals(datasource, "$DsKey=[System]") && io.searchbox.strings.StringUtils.isNotBlank(bindField)
                && bindField.contains("getPageTotal()")) {
            return true;
        }
        return false;
    }

    private static boolean totalWidgetNeedToDraw(IPrintWidget widget) {
        if (!isTotalWidget(widget)) return false;
        PWText pwText = (PWText) widget;
        // A total widget with blank output text is neither removed nor listed by
        // removeTotalPageWidget; it stays where it is.
        if (io.searchbox.strings.StringUtils.isNotBlank(pwText.getOutputText())) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否是总页签控件
     */
    private static boolean isTotalWidget(IPrintWidget widget) {
        // Applies the same datasource and bind-field test as isTotalTextObj to rendered widgets,
        // but only PWText instances qualify.
        if (!(widget instanceof PWText)) {
            return false;
        }
        PWText pwText = (PWText) widget;
        String datasource = pwText.getDatasource();
        String bindField = pwText.getBindField();
        //如果绑定字段包含getPageTotal()且数据源是系统的就认定是总页签
        if (StringUtil.equals(datasource, "$DsKey=[System]") && io.searchbox.strings.StringUtils.isNotBlank(bindField) &&
                bindField.contains("getPageTotal()")) {
            return true;
        }
        return false;
    }


    private static String replacePageValue(String totalStr, int pageNum, int totalPageNum) {
        totalStr = totalStr.substring(1);
        String[] arr = totalStr.split("\\+");
        StringBuilder builder = new StringBuilder();
        for (String str : arr) {
            str = str.replace("\"", "");
            str = str.trim();
            if ("getPageNumber()".equals(str)) {
                builder.append(pageNum);
            } else if ("getPageTotal()".equals(str)) {
                builder.append(totalPageNum);
            } else {
                builder.append(str);
            }
        }
        return builder.toString();
    }

    /**
     * 给设计数据中的总页控件ID加上前缀
     */
    public static <T extends IElement> boolean modifyDesignTotalWidgetId(int prefix, List<T> designPages) {
        boolean hasTotalWidget = false;
        // Null or empty input returns false, which also ends the recursion for empty containers
        // and cells.
        if (designPages == null || designPages.isEmpty()) return hasTotalWidget;

        for (IElement reportObject : designPages) {
            // Containers are tested first, so a container is only searched and never itself
            // treated as a total widget.
            if (reportObject instanceof IContainer) {
                List children = ((IContainer) reportObject).getChildren();
                boolean tempFlag = modifyDesignTotalWidgetId(prefix, children);
                // Keeps true once set, so a later subtree without a total widget cannot clear an
                // earlier find; the loop never stops early, so every total widget found gets its
                // ID changed.
                hasTotalWidget = hasTotalWidget ? hasTotalWidget : tempFlag;
            } else if (isTotalTextObj(reportObject)) {
                // The new ID is built from prefix and the current ID, so running this twice over
                // the same elements changes the ID twice.
                reportObject.setId(prefix + reportObject.getId());
                hasTotalWidget = true;
            } else if (reportObject instanceof AbstractGrid) {
                AbstractGrid layoutGrid = (AbstractGrid) reportObject;
                int rowsCount = layoutGrid.getRowsCount();
                int columnsCount = layoutGrid.getColumnsCount();
                for (int i = 0; i < rowsCount; i++) {
                    AbstractRow row = layoutGrid.getRow(i);
                    for (int j = 0; j < columnsCount; j++) {
                        AbstractCell cell = row.getCell(j);
                        if (cell != null) {
                            List children = cell.getChildren();
                            // A cell with children is searched through them and is not tested
                            // itself; only a childless cell can be a total widget.
                            if (children != null && children.size() > 0) {
                                //如果cell包含子元素,对子元素进行处理
                                boolean tempFlag = modifyDesignTotalWidgetId(prefix, children);
                                hasTotalWidget = hasTotalWidget ? hasTotalWidget : tempFlag;
                            } else {
                                if (isTotalTextObj(cell)) {
                                    cell.setId(prefix + cell.getId());
                                    hasTotalWidget = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return hasTotalWidget;
    }


    /**
     * 从新记录正确的总页生效控件
     */
    public static <T extends IPrintWidget> void recoreTotalWidget(List<T> widgets, int marginLeft, int marginTop, int pageWidth,
                                                           int pageHeight, Map<String, PageNumWidget> totalWidgetMap) {
        // Null or empty input adds nothing to the map.
        if (widgets == null || widgets.isEmpty()) return;

        for (IPrintWidget widget : widgets) {
            if (widget instanceof IPrintWidgetContainer) {
                IPrintWidgetContainer container = (IPrintWidgetContainer) widget;
                List<IPrintWidget> children = container.getChildren();
                // Nested total widgets go into the same map with the same margins and page size.
                recoreTotalWidget(children, marginLeft, marginTop, pageWidth, pageHeight, totalWidgetMap);
            } else if (isTotalWidget(widget)) {
                PWText target = (PWText) widget;
                // Entries are keyed by ID, so a later widget with the same ID replaces an earlier
                // one.
                totalWidgetMap.put(target.getId(), new PageNumWidget(target, marginLeft, marginTop, pageWidth, pageHeight));
            } else if (widget instanceof AbstractPWGrid) {
                //实际上用布局控件其需要近一步对其子元素作判断
                AbstractPWGrid layoutGrid = (AbstractPWGrid) widget;
                int rowsCount = layoutGrid.getRowsCount();
                int columnsCount = layoutGrid.getColumnCount();
                for (int i = 0; i < rowsCount; i++) {
                    AbstractPWGridRow row = layoutGrid.getRow(i);
                    for (int j = 0; j < columnsCount; j++) {
                        AbstractPWGridCell cell = row.getCell(j);
                        if (cell != null) {
                            //如果cell包含子元素,对子元素进行处理
                            List<IPrintWidget> cellChildren = cell.getChildren();
                            if (cellChildren != null && !cellChildren.isEmpty()) {
                                // Cell children are checked one level deep only; a container
                                // inside a cell is not searched.
                                for (IPrintWidget cellChild : cellChildren) {
                                    if (isTotalWidget(cellChild)) {
                                        totalWidgetMap.put(cellChild.getId(), new PageNumWidget((PWText) cellChild, marginLeft, marginTop, pageWidth, pageHeight));
                                    }
                                }
                            } else {
                                if (isTotalWidget(cell)) {
                                    // A childless total cell is recorded as a new PWText built
                                    // from it, sized to its column's width and its row's height.
                                    PWText pwText = cellCopy(cell, layoutGrid.getColumn(j).getWidth(), row.getHeight());
                                    totalWidgetMap.put(pwText.getId(), new PageNumWidget(pwText, marginLeft, marginTop, pageWidth, pageHeight));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static PWText cellCopy(AbstractPWGridCell cell, int width, int height) {
        PWText copy = new PWText();
        copy.setId(cell.getId());
        Style cellStyle = cell.getStyle();
        // Only the font size, font, font name and font colour come from the cell style; every
        // other attribute stays at the empty defaults.
        StyleAttributes sa = Styles.getEmptySA();
        sa.setFontSize(cellStyle.getFontSize());
        sa.setFont(cellStyle.getFont());
        sa.setFontName(cellStyle.getFontName());
        sa.setFontColor(cellStyle.getFontColor());
        copy.setStyle(Styles.getStyle(sa));
        copy.setBindField(cell.getBindField());
        copy.setDatasource(cell.getDatasource());
        copy.setPrintable(cell.isPrintable());
        copy.setType("Text");

        Rectangle rectangle = copy.getRectangle();
        // Only width and height are set from the arguments; x and y keep whatever the rectangle
        // already held, or 0 for a new one.
        if (rectangle == null)
            rectangle = new Rectangle();
        rectangle.width = width;
        rectangle.height = height;
        copy.setRectangle(rectangle);

        return copy;
    }


    /**
     * 移除真正包含总页签的控件，在视图中就不会被绘制
     */
    public static List<PageNumItem> removeTotalPageWidget(PWPage pwPage) {
        List<PageNumItem> pageNumItems = new ArrayList<>();
        List<AbstractPrintWidget> pageChildren = pwPage.getChildren();
        // An explicit iterator lets matching widgets be removed during the loop without a
        // ConcurrentModificationException.
        for (Iterator<AbstractPrintWidget> iterator = pageChildren.iterator(); iterator.hasNext(); ) {
            AbstractPrintWidget widget = iterator.next();
            if (totalWidgetNeedToDraw(widget)) {
                // A top-level widget's own x and y are stored unchanged; nested widgets below are
                // offset by their parents.
                pageNumItems.add(new PageNumItem(widget.getId(), widget.getRectangle().x, widget.getRectangle().y));
                iterator.remove();
            } else if (widget instanceof IPrintWidgetContainer) {
                IPrintWidgetContainer container = (IPrintWidgetContainer) widget;
                List<AbstractPrintWidget> children = container.getChildren();
                if (children != null && !children.isEmpty()) {
                    // Only direct children of a container are checked, and the container's origin
                    // is added: a container at (100, 200) with a child at (10, 5) gives an item at
                    // (110, 205).
                    for (Iterator<AbstractPrintWidget> childrenIter = children.iterator(); childrenIter.hasNext(); ) {
                        AbstractPrintWidget child = childrenIter.next();
                        if (totalWidgetNeedToDraw(child)) {
                            pageNumItems.add(new PageNumItem(child.getId(),
                                    container.getRectangle().x + child.getRectangle().x, container.getRectangle().y + child.getRectangle().y));
                            childrenIter.remove();
                        }
                    }
                }
            } else if (widget instanceof AbstractPWGrid) {
                //实际上用布局控件其需要近一步对其子元素作判断
                AbstractPWGrid layoutGrid = (AbstractPWGrid) widget;
                // Output rows are walked, and each cell's top-left is tracked by summing column
                // widths across a row and row heights down the grid.
                List outputRows = layoutGrid.getOutputRows();
                int columnCount = layoutGrid.getColumnCount();
                int startY = layoutGrid.getRectangle().y;

                for (int i = 0; i < outputRows.size(); i++) {
                    // startX resets for every row while startY keeps growing; with the grid at x 0
                    // and columns 80 and 120 wide, the second column starts at x 80.
                    int startX = layoutGrid.getRectangle().x;
                    AbstractPWGridRow row = (AbstractPWGridRow) outputRows.get(i);
                    for (int j = 0; j < columnCount; j++) {
                        AbstractPWGridCell cell = row.getCell(j);
                        if (cell == null) {
                            // A null cell still advances startX so the columns after it keep their
                            // positions.
                            startX += layoutGrid.getColumn(j).getWidth();
                            continue;
                        }
                        List<IPrintWidget> children = cell.getChildren();
                        if (children != null && !children.isEmpty()) {
                            for (Iterator<IPrintWidget> childrenIter = children.iterator(); childrenIter.hasNext(); ) {
                                IPrintWidget child = childrenIter.next();
                                if (totalWidgetNeedToDraw(child)) {
                                    PWText target = (PWText) child;
                                    pageNumItems.add(new PageNumItem(target.getId(),
                                            startX + target.getRectangle().x, startY + target.getRectangle().y));
                                    // The child is removed from the cell, and its item uses the
                                    // cell's top-left plus the child's own x and y.
                                    childrenIter.remove();
                                }
                            }
                        } else {
                            if (totalWidgetNeedToDraw(cell)) {
                                // A childless total cell stays in the grid, so a copy is taken and
                                // the cell's output text is blanked, leaving nothing drawn there;
                                // the item sits at the cell's top-left.
                                PWText copy = cell.copy();
                                cell.setOutputText("");
                                pageNumItems.add(new PageNumItem(copy.getId(), startX, startY));
                            }
                        }
                        startX += layoutGrid.getColumn(j).getWidth();
                    }
                    startY += row.getHeight();
                }
            }
        }
        return pageNumItems;
    }
}
