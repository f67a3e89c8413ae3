/*
 * Lays out print widgets relative to one another while a design page is expanded into numbered
 * output pages. Each recorded widget gets a RelativePosition holding its recorded rectangle (the d
 * fields) and the Y range where it last appeared on an output page (rY1, rY2), found by id through
 * positionMap. scanRelative picks a reference widget above the current one and keeps the design
 * gap below the reference's real bottom, moving the widget to the next page when it would pass the
 * footer. Widgets printed on every page (PrintAtPage.All) are grouped in widgetPool and give a
 * second floor through scanAbsolutePosi and calYByAbsolutePosi. cacheOutPutWidget files finished
 * widgets into pagePools, copying emptyPage for each new page number, and finishDesignPage clears
 * the positions between design pages.
 */
package kd.bos.print.core.model.widget.runner;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ExecuteService;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.PrintAtPage;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.runner.util.RelativeContextUtils;
import kd.bos.session.SystemPropertyUtils;

/**
 * @description 相对性上下文逻辑处理
 */
public class RelativeContext {

    /**
     * 设计的第一页
     */
    protected int startPage;

    /**
     * 存放打印页和输出页
     */
    protected Map<Integer, PWPage> pagePools = new TreeMap<>(Comparator.naturalOrder());

    /**
     * 一页打印内容的缓存池
     */
    protected Map<String, List<AbstractPrintWidget>> widgetPool;

    /**
     * 相对性计算用的坐标集合
     */
    protected List<RelativePosition> positions = new ArrayList<>();

    /**
     * Widget id to its index in positions; both must change together, as recordPosition does,
     * because findPosition reads positions through this index.
     */
    protected Map<String, Integer> positionMap = new HashMap<>();
    /**
     * 空白页模板，新页由其拷贝生成
     */
    protected PWPage emptyPage;

    /**
     * Used by scanRelative as the lowest Y a widget may take, and as the Y after a page break when
     * no every-page floor applies.
     */
    private int headerHeight;
    /**
     * Subtracted from the page height to get the lowest Y a widget may end at.
     */
    private int footerHeight;
    /**
     * Highest number of entries pagePools may hold; cacheOutPutWidget throws once a new page would
     * exceed it.
     */
    private int pageLimit;
    private double outputGridActualY;
    /**
     * Tenant property; "v1" (any case) makes isReferenceTarget test x overlap only, while any
     * other value, null included, uses the y rules.
     */
    private String version;

    public double getOutputGridActualY() {
        return outputGridActualY;
    }

    public void setOutputGridActualY(double outputGridActualY) {
        this.outputGridActualY = outputGridActualY;
    }

    public RelativeContext(PWPage emptyPage, int startPage){
        this.emptyPage = emptyPage;
        this.startPage = startPage;
        // Read once from the current ExecuteContext, so later changes to the context's limit do
        // not affect this instance.
        pageLimit = ExecuteContext.get().getPageLimit();
        // 相对性计算版本，v1只按x轴交集判断参考物
        version = SystemPropertyUtils.getProptyByTenant("print_relative_ver", ExecuteService.getTenantId());
    }

    /**
     * 获取相对性的所有页
     * @return
     */
    public Map<Integer, PWPage> getPagePool(){
        // Guarantees the start page exists in the result even when no widget was cached on it.
        if (!pagePools.containsKey(startPage)){
            pagePools.put(startPage, emptyPage.copy());
        }
        return pagePools;
    }

    /**
     * Only the position records are cleared; pagePools and widgetPool keep their content for the
     * following design pages.
     */
    public void finishDesignPage(){
        if (positions != null){
            positions.clear();
        }
        if (positionMap != null){
            positionMap.clear();
        }
    }

    /**
     * 释放位置记录
     */
    public void release(){
        finishDesignPage();
    }

    /**
     * 记录widget相对位置信息
     * @param widget
     */
    public void recordPosition(AbstractPrintWidget widget){
        // Uses getWidgetReact, so a data grid is recorded with its sub-grids included, unlike
        // recordOutPutPosition, which records only the widget's own rectangle.
        recordPosition(widget, getWidgetReact(widget));
    }

    public void recordOutPutPosition(AbstractPrintWidget widget){
        recordPosition(widget, widget.getRectangle());
    }

    /**
     * The first call for an id creates its record from the widget's current state with rY1 and rY2
     * left at 0; later calls only update the real Y range and page.
     */
    private void recordPosition(AbstractPrintWidget widget, Rectangle rectangle){
        int widgetPageIndex = widget.getPageIndex();
        String widgetId = widget.getId();
        if (!positionMap.containsKey(widgetId)) {
            RelativePosition position = new RelativePosition(widget);
            // The position was built before this clamp, so it keeps the widget's earlier page
            // index.
            if (widget.getPageIndex() < startPage){
                widget.setPageIndex(startPage);
            }
            // 拼接打印
            if (this instanceof SpliceRelativeContext
                    && !CollectionUtils.isEmpty(((SpliceRelativeContext)this).getSplicePagingWidget())){
                // With splice paging widgets present, the bottom is replaced by the spliced
                // layout's actual bottom before the record is stored.
                double actualDY2 = RelativeContextUtils.getRelativePositionActualDY2((SpliceRelativeContext) this, widget, position.getdY2());
                position.setdY2(actualDY2);
            }
            // The index is taken before the add, so it equals the slot the new position lands in.
            positionMap.put(widgetId, positions.size());
            positions.add(position);
        }else{
            RelativePosition position = positions.get(positionMap.get(widgetId));
            int positionIndex = position.getPageIndex();
            // Updates only when the widget reached a later page than recorded, or both are the
            // start page; a record from an earlier page never overwrites a later one.
            if (widgetPageIndex > positionIndex
                    || (widgetPageIndex == startPage && positionIndex == startPage)){
                if (widget.getPrintAtPage() == PrintAtPage.All){
                    // An every-page widget repeats at its design place, so its real Y range equals
                    // the design range.
                    position.setrY1(position.getdY1());
                    position.setrY2(position.getdY2());
                    position.setPageIndex(widgetPageIndex);
                }else{
                    // Real range comes from the rectangle passed in, e.g. y=120 and height 30 give
                    // rY1=120 and rY2=150.
                    double height = rectangle.getHeight();
                    double y = rectangle.getY();
                    position.setrY1(y);
                    position.setrY2(y + height);
                    position.setPageIndex(widgetPageIndex);
                }
            }
        }
    }

    /**
     * 扫描相对性，设置新的Y
     * @param widget
     */
    public void scanRelative(AbstractPrintWidget widget){
        // 扫描前面的widget,确认Y坐标
        RelativePosition curPosition = findPosition(widget);
        // When the widget was never recorded, findPosition returns a fresh object, so the
        // setStartPageIndex calls below do not reach positions.
        Rectangle rectangle = getWidgetReact(widget);
        // 相对位置 扫描目标位置信息
        RelativePosition targetPosition = scanRelativePosi(curPosition);
        // 全局相对位置 扫描目标位置信息
        RelativePosition absolutePosition = scanAbsolutePosi(curPosition);

        // 找不到引用参考物，页码设初始页
        if (targetPosition == null){
            // Without a reference, the widget keeps its design rectangle and only its page is set.
            widget.setPageIndex(startPage);
            curPosition.setStartPageIndex(startPage);
            return;
        }
        // Keeps the design gap below the reference, e.g. dY1=200, reference dY2=150 and rY2=400
        // give relativeY=50 and curY1=450.
        double relativeY = curPosition.getdY1() - targetPosition.getdY2();
        double curY1 = relativeY + targetPosition.getrY2();
        boolean relativeTargetFirstPage = false;
        // 需要判断当前Y在跨页处是否跨越了引用元素
        if (relativeY < 0){
            if (!"DataGrid".equals(targetPosition.widgetType) && !"LayoutGrid".equals(targetPosition.widgetType)
                    && !"RichText".equals(targetPosition.widgetType)) {
                // 非主动横跨场景
                relativeY = curPosition.getdY1() - targetPosition.getdY1();
                curY1 = relativeY + targetPosition.getrY1();
                relativeTargetFirstPage = true;
                // 在引用对象首页找相邻close参考对象的实际y1
                PWPage pwPage = pagePools.get(targetPosition.getStartPageIndex());
                List<AbstractPrintWidget> children;
                if (pwPage != null && (children = pwPage.getChildren()) != null && !children.isEmpty()){
                    for (AbstractPrintWidget tempWidget : children) {
                        if (StringUtils.equals(targetPosition.getId(), tempWidget.getId())){
                            curY1 = relativeY + tempWidget.getRectangle().getY();
                            break;
                        }
                    }
                }
            } else {
                // For DataGrid, LayoutGrid and RichText references the bottom-based gap is kept
                // even when negative.
                relativeY = curPosition.getdY1() - targetPosition.getdY2();
                curY1 = relativeY + targetPosition.getrY2();
            }
        }

        // 如果在全局相对前面，以全局相对为主
        int yFromEvery = -1;
        if (absolutePosition != null){
            // yFromEvery stays -1 unless there are every-page widgets and an every-page reference;
            // it replaces curY1 only when that reference ends lower than the relative reference.
            yFromEvery = calYByAbsolutePosi(curPosition, absolutePosition);
            // 扫描相对性保留在全局后面，以全局为
            if (absolutePosition.rY2 > targetPosition.rY2){
                curY1 = yFromEvery;
            }
        }

        double curY2 = curY1 + rectangle.getHeight();
        // Usable height, e.g. a 1000-high page with footer 50 gives 950.
        double pageHeight = emptyPage.getRectangle().getHeight() - getFooterHeight();
        int curPageIndex = targetPosition.getPageIndex();
        if (relativeTargetFirstPage){
            // When measured from the reference's top, the page is the reference's start page, not
            // the page it last reached.
            curPageIndex = targetPosition.getStartPageIndex();
        }
        // Past the usable height the widget moves one page on, e.g. curY1=930 and height 40 give
        // 970 > 950; its new Y is yFromEvery when set, else the header height.
        if (curY2 > pageHeight){
            widget.setPageIndex(++curPageIndex);
            curPosition.setStartPageIndex(curPageIndex);
            rectangle.setRect(curPosition.getdX1(), (yFromEvery < 0 ? getHeaderHeight() : yFromEvery), rectangle.getWidth(), rectangle.getHeight());
            widget.setRectangle(rectangle);
        }else{
            widget.setPageIndex(curPageIndex);
            curPosition.setStartPageIndex(curPageIndex);
            // Keeps the widget below the header on the same page.
            if (curY1 < getHeaderHeight()){
                curY1 = getHeaderHeight();
            }
            rectangle.setRect(curPosition.getdX1(), curY1, rectangle.getWidth(), rectangle.getHeight());
            widget.setRectangle(rectangle);
        }
    }

    /**
     * 缓存每页的widget
     * @param widget
     */
    public void cacheOutPutWidget(AbstractPrintWidget widget){
        // 1.打印页面
        int pageIndex = widget.getPageIndex();
        // Widgets with a page index below the start page are cached on the start page.
        if (pageIndex < startPage) {
            pageIndex = startPage;
        }
        PWPage pwPage = pagePools.get(pageIndex);
        if (pwPage == null){
            // Each new page is a copy of the empty template carrying its own page number.
            pwPage = emptyPage.copy();
            pwPage.setPageIndex(pageIndex);
            pagePools.put(pageIndex, pwPage);
            // Checked after the put, so with pageLimit 100 the page that makes 101 entries throws;
            // the start page added by getPagePool counts too.
            if (pagePools.size() > pageLimit) {
                throw new PrintException("2", String.format("Pdf输出页超出限制：%s页", pageLimit));
            }
        }
        pwPage.getChildren().add(widget);
    }

    /**
     * 在全局扫描，定位Y坐标
     * @param outputGrid
     * @return
     */
    public int scanYFromEveryPagePool(AbstractPrintWidget outputGrid){
        // Returns -1 when widgetPool has no every-page widgets or no every-page reference is found
        // for this widget.
        RelativePosition curPosition = findPosition(outputGrid);
        RelativePosition targetPosition = scanAbsolutePosi(curPosition);
        return calYByAbsolutePosi(curPosition, targetPosition);
    }

    /**
     * Created on first use; calYByAbsolutePosi reads its list stored under PrintAtPage.All's code.
     */
    public Map<String, List<AbstractPrintWidget>> getWidgetPool() {
        if (widgetPool == null){
            widgetPool = new HashMap<>();
        }
        return widgetPool;
    }

    /**
     * Groups widgets by key, starting a one-element list the first time a key is seen.
     */
    public void addWidget(String key, AbstractPrintWidget widget) {
        Map<String, List<AbstractPrintWidget>> widgetPool = getWidgetPool();
        if (widgetPool.containsKey(key)) {
            widgetPool.get(key).add(widget);
        } else {
            List list = new ArrayList();
            list.add(widget);
            widgetPool.put(key, list);
        }
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    /**
     * An unrecorded widget gets a new position that is not stored, so changes to it are lost.
     */
    protected RelativePosition findPosition(AbstractPrintWidget widget){
        Integer index = positionMap.get(widget.getId());
        if (index == null){
            return new RelativePosition(widget);
        }else{
            return positions.get(index);
        }
    }

    /**
     * Open overlap: edges that only touch do not count, e.g. cur x [0,100] and target x [100,200]
     * give false.
     */
    private boolean isXIntersect(RelativePosition target, RelativePosition cur){
        boolean isCover = true;
        if (cur.getdX2() <= target.getdX1() || cur.getdX1() >= target.getdX2()){
            isCover = false;
        }
        return isCover;
    }

    /**
     * Same open overlap test on the y ranges.
     */
    private boolean isYIntersect(RelativePosition target, RelativePosition cur){
        boolean isCover = true;
        if (cur.getdY1() >= target.getdY2() || cur.getdY2() <= target.getdY1()){
            isCover = false;
        }
        return isCover;
    }

    /**
     * 扫描相对性，定位参考物
     * @param curPosition
     * @return
     */
    protected RelativePosition scanRelativePosi(RelativePosition curPosition){
        // Among eligible records the one on the highest page wins; on the same page the larger rY2
        // wins, and an equal rY2 keeps the earlier one.
        RelativePosition targetPosition = null;
        for (RelativePosition position : positions) {
            // 页眉，页脚，自身无需计算在内
            if ("Header".equals(position.widgetType) || "Footer".equals(position.widgetType) || StringUtils.equals(curPosition.getId(), position.getId())
                    || position.getAtPage() == PrintAtPage.All) {
                continue;
            }
            // 固定表格行组件作为参考物，会出现计算y远超过表格实际y的情况，这里需要单独做好xml的实时座标回写记录
            if ("DataGrid_Fix".equals(position.widgetType)){
                // Fixed-row grids without a summary row carry the "_Fix" suffix from the
                // RelativePosition constructor and are never chosen.
                continue;
            }
            if (isReferenceTarget(position, curPosition)){
                if (targetPosition == null) {
                    targetPosition = position;
                    continue;
                }
                if (position.getPageIndex() > targetPosition.getPageIndex()){
                    targetPosition = position;
                    continue;
                }
                if (position.getPageIndex() == targetPosition.getPageIndex()){
                    if (position.getrY2() > targetPosition.getrY2()){
                        targetPosition = position;
                    }
                }
            }
        }
        return targetPosition;
    }

    /**
     * 找当前元素前面全局位置元素(所有页)
     * @param curPosition
     * @return
     */
    protected RelativePosition scanAbsolutePosi(RelativePosition curPosition){
        // Only every-page records qualify; among them the largest design bottom dY2 wins, which
        // does not depend on output pages.
        RelativePosition targetPosition = null;
        for (RelativePosition position : positions) {
            if ("Header".equals(position.widgetType) || "Footer".equals(position.widgetType) || position.getAtPage() != PrintAtPage.All) {
                continue;
            }
            // 找当前元素前面全局位置元素(所有页)
            if (isReferenceTarget(position, curPosition)){
                if (targetPosition == null){
                    targetPosition = position;
                    continue;
                }
                if (position.getdY2() > targetPosition.getdY2()){
                    targetPosition = position;
                }
            }
        }
        return targetPosition;
    }

    /**
     * Finds the topmost recorded widget lying wholly below the every-page reference that qualifies
     * as a reference for cur, and returns its dY1, or cur's own dY1 when none does.
     */
    protected int calYByAbsolutePosi(RelativePosition curPosition, RelativePosition absolutePosi){
        Map<String,List<AbstractPrintWidget>> widgetPool = getWidgetPool();
        // 所有页元素
        List<AbstractPrintWidget> everyPagePrintWidgets = widgetPool.get(PrintAtPage.All.getCode());
        if (everyPagePrintWidgets == null || everyPagePrintWidgets.isEmpty()){
            return -1;
        }
        if (absolutePosi == null) {
            return -1;
        }
        RelativePosition minPosition = null;
        for (RelativePosition position : positions) {
            if (position.getAtPage() == PrintAtPage.All || StringUtils.equals(position.widgetType, "Header") || StringUtils.equals(curPosition.getId(), position.getId())) {
                continue;
            }
            // 参考物和当前元素相交，并且参考物整个在全局元素的后面，计算最小的dy1为Y
            if (position.dY1 >= absolutePosi.dY2 && isReferenceTarget(position, curPosition)) {
                if (minPosition == null) {
                    minPosition = position;
                    continue;
                }
                if (position.dY1 < minPosition.dY1){
                    minPosition = position;
                }
            }
        }
        double startY = curPosition.dY1;
        if (minPosition != null) {
            startY = minPosition.dY1;
        }
        // The cast truncates, e.g. 120.7 becomes 120.
        return (int) startY;
    }

    /**
     * 是否是参考目标
     * v1只需x轴有交集；否则cur在target下面，或与target的x、y都有交集
     * @param target
     * @param cur
     * @return
     */
    protected boolean isReferenceTarget(RelativePosition target, RelativePosition cur){
        // Outside v1, a widget starting at or below the target's bottom qualifies whatever its x,
        // and one overlapping the target on both axes also qualifies.
        boolean isRefer = false;
        if ("v1".equalsIgnoreCase(version)){
            return isXIntersect(target, cur);
        }else{
            // 2 cur只要在target下面
            if (cur.getdY1() >= target.getdY2()){
                return true;
            }
            // 3 如果cur与target的X,Y都有交集，也算是cur在target下面
            if (isXIntersect(target, cur) && isYIntersect(target, cur)) {
                return true;
            }
        }
        return isRefer;
    }

    /**
     * 获取表格的实际大小
     * @param widget
     * @return
     */
    protected Rectangle getWidgetReact(AbstractPrintWidget widget){
        // Sub-grids at the main grid's x stack below it and add their height; others sit beside
        // it, add their width and raise the height to their own when larger. E.g. a 100x50 grid at
        // x=10 with a sub-grid at x=10 of height 30 gives 100x80.
        Rectangle rectangle = widget.getRectangle();
        if (widget instanceof PWDataGrid){
            PWDataGrid pwDataGrid = (PWDataGrid) widget;
            List<PWDataGrid> subDataGrids = pwDataGrid.getSubDataGrids();
            if (subDataGrids != null && subDataGrids.size() > 0){
                int width = rectangle.width;
                int height = rectangle.height;
                for (PWDataGrid subGrid : subDataGrids){
                    Rectangle subRectangle = subGrid.getRectangle();
                    if (subRectangle.x == rectangle.x){
                        height += subRectangle.height;
                    }else{
                        width += subRectangle.width;
                        height = Math.max(subRectangle.height, height);
                    }
                }
                // A new rectangle only when sub-grids exist; otherwise the widget's own rectangle
                // object is returned, so setRect in scanRelative changes it in place.
                return new Rectangle(rectangle.x, rectangle.y, width, height);
            }
        }
        return rectangle;
    }

    /**
     * 相对性计算结构
     */
    protected static class RelativePosition {

        private String id;
        private String widgetType;
        private int pageIndex;
        // 相对位置开始页
        private int startPageIndex;

        private double dX1;
        private double dX2;
        private double dY1;
        private double dY2;
        private double rY1;
        private double rY2;
        private PrintAtPage atPage;


        RelativePosition(AbstractPrintWidget widget){
            this.id = widget.getId();
            this.widgetType = widget.getType();
            if (widget instanceof PWDataGrid){
                PWDataGrid dataGrid = (PWDataGrid) widget;
                // 获取表格中是否含有汇总行
                boolean isMergeSummary = false;
                for (int i=0; i<dataGrid.getRowsCount(); i++) {
                    // A detail row with a merge field marks the grid as holding a summary row.
                    if (dataGrid.getRow(i).getRowType() == PWDetailRow.ROW_TYPE && StringUtils.isNotBlank(((PWDetailRow)dataGrid.getRow(i)).getMergeByField())) {
                        isMergeSummary = true;
                        break;
                    }
                }
                // 固定表格行且表格无汇总行时，则不作为相对定位参考物
                if(dataGrid.isFixedRowAtPage() && !isMergeSummary){
                    this.widgetType = this.widgetType + "_Fix";
                }
            }
            this.pageIndex = widget.getPageIndex();
            Rectangle rectangle = widget.getRectangle();
            this.dX1 = rectangle.getX();
            this.dX2 = this.dX1 + rectangle.getWidth();
            this.dY1 = rectangle.getY();
            this.dY2 = this.dY1 + rectangle.getHeight();
            this.atPage = widget.getPrintAtPage();

            // Unlike getWidgetReact, a side sub-grid extends the bottom only by its height beyond
            // the main grid, e.g. main 50 and side 70 add 20.
            if (widget instanceof PWDataGrid){
                PWDataGrid pwDataGrid = (PWDataGrid) widget;
                List<PWDataGrid> subDataGrids = pwDataGrid.getSubDataGrids();
                if (subDataGrids != null && subDataGrids.size() > 0){
                    for (PWDataGrid subGrid : subDataGrids){
                        Rectangle subRectangle = subGrid.getRectangle();
                        if (subRectangle.x == rectangle.x){
                            this.dY2 += subRectangle.height;
                        }else{
                            this.dX2 += subRectangle.width;
                            if (subRectangle.height > rectangle.height){
                                this.dY2 += (subRectangle.height - rectangle.height);
                            }
                        }
                    }
                }
            }
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public int getStartPageIndex() {
            return startPageIndex;
        }

        public void setStartPageIndex(int startPageIndex) {
            // Write-once while still 0; later calls are ignored, so the first page a widget was
            // placed on stays recorded.
            if (this.startPageIndex == 0){
                this.startPageIndex = startPageIndex;
            }
        }

        public double getdX1() {
            return dX1;
        }

        public void setdX1(double dX1) {
            this.dX1 = dX1;
        }

        public double getdX2() {
            return dX2;
        }

        public void setdX2(double dX2) {
            this.dX2 = dX2;
        }

        public double getdY1() {
            return dY1;
        }

        public void setdY1(double dY1) {
            this.dY1 = dY1;
        }

        public double getdY2() {
            return dY2;
        }

        public void setdY2(double dY2) {
            this.dY2 = dY2;
        }

        public double getrY1() {
            return rY1;
        }

        public void setrY1(double rY1) {
            this.rY1 = rY1;
        }

        public double getrY2() {
            return rY2;
        }

        public void setrY2(double rY2) {
            this.rY2 = rY2;
        }

        public PrintAtPage getAtPage() {
            return atPage;
        }

        public void setAtPage(PrintAtPage atPage) {
            this.atPage = atPage;
        }
    }

    public int getStartPage() {
        return startPage;
    }
}
