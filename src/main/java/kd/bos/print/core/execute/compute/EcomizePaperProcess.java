/*
 * Packs several small pages onto one sheet to save paper. The first non-empty page becomes the
 * current sheet. Each later page is tried to the right of the current row when horizontal saving
 * is on, then below the content already placed when vertical saving is on. When neither fits, the
 * sheet gets its page number filled in and is queued on the render captain, the state is reset,
 * and the page starts a new sheet. endProcess flushes the last sheet, and sheets are numbered 1,
 * 2, 3 in the order they are queued.
 */
package kd.bos.print.core.execute.compute;

import io.searchbox.strings.StringUtils;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.DelayVarProvider;
import kd.bos.print.core.execute.render.RenderCaptain;
import kd.bos.print.core.execute.render.painter.PaintPaperInfo;
import kd.bos.print.core.execute.render.painter.pwpainer.PaperPainter;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidgetContainer;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.PWText;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;

public class EcomizePaperProcess extends PaperProcess {

    private EcomizePaper ecomizePaper = new EcomizePaper();
    /**
     * Counts the sheets queued so far; it is raised before each fill, so the first sheet is
     * numbered 1.
     */
    private int pageNum;

    @Override
    public void addPage(RenderCaptain renderCaptain, PWPage pwPage, PaintPaperInfo paperInfo) throws InterruptedException {
        // Pages without widgets are dropped and never counted.
        if (pwPage.getChildren() == null || pwPage.getChildren().isEmpty()) {
            return;
        }
        // The first page keeps its own paperInfo; pages merged onto it later are painted with the
        // sheet's paperInfo, and their own is not used.
        if (ecomizePaper.getPaperPainter() == null) {
            PaperPainter lastPaperPainter = new PaperPainter(paperInfo);
            lastPaperPainter.addPaintObj(pwPage);
            ecomizePaper.setPaperPainter(lastPaperPainter);
            return;
        }
        boolean isHorEconomizePaper = ExecuteContext.get().isHorEconomizePaper();
        // Measured from the page origin, curReact's X2 and Y2 are the width and height this page's
        // content needs.
        React curReact = getContentArea(pwPage, 0);
        // Only widgets starting at or below startY, that is the current row, count toward
        // lastReact.
        React lastReact = ecomizePaper.getContentArea();
        Rectangle pageRectangle = ecomizePaper.getPageRectangle();
        // Example: sheet width 800, row right edge 300, new content width 400; since 500 >= 400
        // (and the height left below startY is enough), the page goes at x=300 on the current row.
        if (isHorEconomizePaper && pageRectangle.width - lastReact.getX2() >= curReact.getX2() && pageRectangle.height - ecomizePaper.getStartY() >= curReact.getY2()) {
            addPage2LastPage(pwPage, lastReact.getX2(), ecomizePaper.startY);
            return;
        }
        boolean isVerEconomizePaper = ExecuteContext.get().isVerEconomizePaper();
        // A vertical placement starts a new row at the last content bottom, so later horizontal
        // checks measure only this row.
        if (isVerEconomizePaper && pageRectangle.height - lastReact.getY2() >= curReact.getY2() && pageRectangle.width >= curReact.getX2()) {
            addPage2LastPage(pwPage, 0, lastReact.getY2());
            ecomizePaper.startY = lastReact.getY2();
            return;
        }
        //不能垂直不能水平，加入到消费队列中
        addPageToConsume(renderCaptain, ecomizePaper.getPaperPainter());
        // After reset, the recursive call takes the no-painter branch, so the page opens a new
        // sheet and the recursion goes only one level deep.
        reset();
        addPage(renderCaptain, pwPage, paperInfo);
    }

    private void addPageToConsume(RenderCaptain renderCaptain, PaperPainter paperPainter) throws InterruptedException {
        pageNum++;
        PWPage paintObj = paperPainter.getPaintObj();
        fillPageNum(paintObj.getChildren(), pageNum);
        renderCaptain.put(paperPainter);
    }

    @Override
    public void endProcess(RenderCaptain renderCaptain) throws InterruptedException {
        PaperPainter paperPainter = ecomizePaper.getPaperPainter();
        if (paperPainter != null) {
            addPageToConsume(renderCaptain, paperPainter);
        }
    }


    /**
     * A page-number text is a PWText bound to the "$DsKey=[System]" datasource whose non-blank
     * bind field contains getPageNumber().
     */
    private static boolean isPageNumWidget(IPrintWidget widget) {
        if (widget instanceof PWText) {
            PWText pwText = (PWText) widget;
            String datasource = pwText.getDatasource();
            String bindField = pwText.getBindField();
            if (StringUtil.equals(datasource, "$DsKey=[System]") && StringUtils.isNotBlank(bindField)) {
                if (bindField.contains("getPageNumber()")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks widgets depth-first: page-number texts get the pageNumber variable sign replaced,
     * containers are walked into, and grids have every output row's cells checked. A cell that is
     * a page-number text is filled, and any other cell is walked into through its children. All
     * page-number texts of the pages merged onto one sheet get the same number.
     */
    private static void fillPageNum(List<IPrintWidget> widgets, int pageNum) {
        if (widgets == null || widgets.isEmpty()) {
            return;
        }
        Iterator<IPrintWidget> iterator = widgets.iterator();
        while (iterator.hasNext()) {
            IPrintWidget widget = iterator.next();
            if (isPageNumWidget(widget)) {
                PWText pwText = (PWText) widget;
                // Only existing output text is changed; a blank output text is left as it is.
                if (StringUtils.isNotBlank(pwText.getOutputText())) {
                    pwText.setOutputText(pwText.getOutputText().replace(DelayVarProvider.makeVarSign("pageNumber"), String.valueOf(pageNum)));
                }
            } else if (widget instanceof IPrintWidgetContainer) {
                IPrintWidgetContainer container = (IPrintWidgetContainer) widget;
                List<IPrintWidget> children = container.getChildren();
                fillPageNum(children, pageNum);
            } else if (widget instanceof AbstractPWGrid) {
                AbstractPWGrid layoutGrid = (AbstractPWGrid) widget;
                List outputRows = layoutGrid.getOutputRows();
                int columnCount = layoutGrid.getColumnCount();
                for (int i = 0; i < outputRows.size(); i++) {
                    AbstractPWGridRow row = (AbstractPWGridRow) outputRows.get(i);
                    for (int j = 0; j < columnCount; j++) {
                        AbstractPWGridCell cell = row.getCell(j);
                        if (cell == null) {
                            continue;
                        }
                        if (isPageNumWidget(cell)) {
                            final PWText pwText = (PWText) cell;
                            if (StringUtils.isNotBlank(cell.getOutputText())) {
                                pwText.setOutputText(cell.getOutputText().replace(DelayVarProvider.makeVarSign("pageNumber"), String.valueOf(pageNum)));
                            }
                        } else {
                            List<IPrintWidget> children = cell.getChildren();
                            fillPageNum(children, pageNum);
                        }
                    }
                }
            }
        }
    }


    private void reset() {
        ecomizePaper.setPaperPainter(null);
        ecomizePaper.setStartY(0);
    }

    /**
     * Widget rectangles are shifted in place by the offsets and then added to the current sheet's
     * page.
     */
    private void addPage2LastPage(PWPage curPage, int xScare, int yScare) {
        List<AbstractPrintWidget> children = curPage.getChildren();
        for (AbstractPrintWidget widget : children) {
            Rectangle widgetRectangle = widget.getRectangle();
            widgetRectangle.x += xScare;
            widgetRectangle.y += yScare;
            ecomizePaper.addChild(widget);
        }
    }

    /**
     * Returns the right-most and lowest edges of the widgets starting at or below startY, with x1
     * and y1 left at 0. Example: widgets ending at (200,150) and (350,90) give x2=350 and y2=150.
     * With no such widget the result is all zeros.
     */
    private static React getContentArea(PWPage pwPage, int startY) {
        int maxX = 0;
        int maxY = 0;
        List<AbstractPrintWidget> children = pwPage.getChildren();
        for (AbstractPrintWidget widget : children) {
            final Rectangle rectangle = widget.getRectangle();
            if(rectangle.y < startY){
                continue;
            }
            int x = rectangle.x + rectangle.width;
            int y = getRY2(widget);
            if (maxX < x) {
                maxX = x;
            }
            if (maxY < y) {
                maxY = y;
            }
        }
        return new React(0, maxX, 0, maxY);
    }

    /**
     * For a grid, the bottom is the top plus the heights of its output rows, not its rectangle
     * height. Example: y=100 with rows of 20, 20 and 30 gives 170.
     */
    private static int getRY2(AbstractPrintWidget widget) {
        Rectangle rectangle = widget.getRectangle();
        if (widget instanceof AbstractPWGrid) {
            AbstractPWGrid pwGrid = (AbstractPWGrid) widget;
            List<AbstractPWGridRow> outputRows = pwGrid.getOutputRows();
            int y2 = rectangle.y;
            for (AbstractPWGridRow row : outputRows) {
                y2 += row.getHeight();
            }
            return y2;
        } else {
            return rectangle.y + rectangle.height;
        }

    }

    /**
     * The sheet being filled; startY is the top of its current row and is 0 for a new sheet.
     */
    private static class EcomizePaper {
        private PaperPainter paperPainter;
        private int startY;

        public PaperPainter getPaperPainter() {
            return paperPainter;
        }

        public void setPaperPainter(PaperPainter paperPainter) {
            this.paperPainter = paperPainter;
        }

        public void addChild(AbstractPrintWidget widget) {
            PWPage paintObj = paperPainter.getPaintObj();
            paintObj.getChildren().add(widget);
        }

        public Rectangle getPageRectangle() {
            PWPage paintObj = paperPainter.getPaintObj();
            Rectangle rectangle = paintObj.getRectangle();
            return rectangle;
        }

        public React getContentArea() {
            PWPage paintObj = paperPainter.getPaintObj();
            React react = EcomizePaperProcess.getContentArea(paintObj, startY);
            react.setY1(startY);
            return react;
        }

        public int getStartY() {
            return startY;
        }

        public void setStartY(int startY) {
            this.startY = startY;
        }
    }

    /**
     * The constructor takes its arguments in the order x1, x2, y1, y2, not x1, y1, x2, y2.
     */
    private static class React {
        private int x1;
        private int y1;
        private int x2;
        private int y2;

        public React(int x1, int x2, int y1, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public int getX1() {
            return x1;
        }

        public void setX1(int x1) {
            this.x1 = x1;
        }

        public int getY1() {
            return y1;
        }

        public void setY1(int y1) {
            this.y1 = y1;
        }

        public int getX2() {
            return x2;
        }

        public void setX2(int x2) {
            this.x2 = x2;
        }

        public int getY2() {
            return y2;
        }

        public void setY2(int y2) {
            this.y2 = y2;
        }
    }
}
