package kd.bos.print.core.model.widget.runner.grid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ctrl.common.digitalstyle.FormatResult;
import kd.bos.print.core.ctrl.common.digitalstyle.Formats;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import com.dornemex.bos.ctrl.common.variant.Variant;
import kd.bos.print.core.ctrl.kdf.util.style.Border;
import kd.bos.print.core.ctrl.kdf.util.style.LineStyle;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.StyleAttributes;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.ctrl.reportone.r1.common.designercore.util.Util;
import kd.bos.print.core.ctrl.reportone.r1.print.common.ImageUtil;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.DelayVarProvider;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.execute.R1PrintEngine;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidgetContainer;
import kd.bos.print.core.model.widget.PWPicture;
import kd.bos.print.core.model.widget.PrintAtPage;
import kd.bos.print.core.model.widget.StyleAccess;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridColumn;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.MergeType;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWStatRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWTitleRow;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.ACellValue;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueField;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueStat;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueText;
import kd.bos.print.core.model.widget.grid.datagrid.context.GridExecuteContext;
import kd.bos.print.core.model.widget.grid.layoutgrid.PWLayoutGrid;
import kd.bos.print.core.model.widget.runner.AbstractRunner;
import kd.bos.print.core.model.widget.runner.SpliceRelativeContext;
import kd.bos.print.core.model.widget.runner.TextRunner;
import kd.bos.print.core.model.widget.runner.grid.subGrid.HSubGridRunner;
import kd.bos.print.core.model.widget.runner.grid.subGrid.VSubGridRunner;
import kd.bos.print.core.model.widget.runner.util.AdjustHeightUtil;
import kd.bos.print.core.model.widget.runner.util.MergeUtils;
import kd.bos.print.core.model.widget.runner.util.RelativeContextUtils;
import kd.bos.print.core.model.widget.runner.util.SubGridUtils;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.AfterOutputGridEvent;
import kd.bos.print.core.plugin.event.AfterOutputRowEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputRowEvent;
import kd.bos.print.core.service.IFormulaService;

/**
 * Generic over the concrete grid type T, so executeRow and executePagination work on the
 * subclass's grid while handMerge, handGridBorder and getMergeInfo only need the AbstractPWGrid
 * view. Rows are expected to arrive one by one through executeRow with a GridDataVisitor that
 * resolves bound fields for the current record.
 */
public abstract class AbstractGridRunner<T extends AbstractPWGrid> extends
        AbstractRunner<T> {
    /**
     * 只有当grid的剩余空间小于 此值的时候，才进行新的行记录
     */
    protected static final int MIN_ROW_HEIGHT = 80;

    /**
     * 明细记录号增量
     */
    protected int detailRowNumber = 1;

    /**
     * 组头数据游标,由上层控制
     */
    protected int groupRowCursor = -1;

    /**
     * Storing the helper comes first because every later row, pagination and sub-grid step reads
     * this field.
     */
    @Override
    public void execute(IWidgetExecuteHelper helper) {
        this.helper = helper;
        // The plugin proxy may be absent, in which case no before-output event is raised and
        // output simply continues.
        final PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        if (pluginProxy != null) {
            // 输出控件事件
            BeforeOutputGridEvent evt = new BeforeOutputGridEvent(getOutputWidget());
            pluginProxy.fireBeforeOutputWidget(evt);
        }
    }

    /**
     * 输出数据表格的标题行（打印在每一页的标题行）
     *
     * @param row
     */
    protected void executeTitleRow(T outputGrid, AbstractPWGridRow row) {
        // A plugin that cancels in the before-row event suppresses the whole row, including any
        // continuation of it. The row is then printed with a visitor that reads fields straight
        // from the data helper's current record. If text overflowed, the method calls itself: the
        // recursive executeRow first runs pagination, so the remainder lands on the next page, and
        // recursion ends once no cell has text left.
        final PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        if (pluginProxy != null) {         
            BeforeOutputRowEvent evt = new BeforeOutputRowEvent(row,helper.getDataHelper());
            pluginProxy.fireBeforeOutputRow(evt);
            if(evt.isCancleOutput()){
                return;
            }
        }
        
        // 直接使用当前上下文中记录的数据输出
        executeRow(outputGrid, row, (ds, field) -> helper.getDataHelper().getFieldValue(ds, field.getField()));

        // Once pagination has handed this grid to a copy on a splice page, the original must stop
        // producing rows, so the continuation recursion is not started.
        if(getRelativeContext() instanceof SpliceRelativeContext && ((SpliceRelativeContext)getRelativeContext()).isSkipGrid()){
            return;
        }
        if (row.isRemainContent()) {
            executeTitleRow(outputGrid, row);
        } 
    }

    /**
     * 执行行的执行前操作，如回收不够存放的行，绘制分页线行
     * 
     * @param outputGrid
     */
    protected void beforeExecuteRow(T outputGrid) {
        // Hook run before each row; subclasses can add work here, but pagination must still happen
        // first so the row is measured against the space of the page it will actually land on.
        executePagination(outputGrid);
    }

    /**
     * 输出行的实际逻辑
     *
     * @param row
     */
    protected void executeRow(T outputGrid, AbstractPWGridRow row, GridDataVisitor visitor) {
        // Produces one output copy of the design row and adds it to the grid buffer. The design
        // row and its cells act as templates: they are copied, and only the flags and leftover
        // text needed for a continuation are written back to them.
        beforeExecuteRow(outputGrid);

        // The pagination just run may have set the splice context's skip flag, and then the copied
        // grid on the new page takes over, so nothing is emitted here.
        if(getRelativeContext() instanceof SpliceRelativeContext && ((SpliceRelativeContext)getRelativeContext()).isSkipGrid()){
            return;
        }
        
        int columnCursor = 0;// 当前列游标
        int columnCount = outputGrid.getColumnCount();// 记录列的总数

        // Free vertical space left on the current page, shared through the grid context; it
        // shrinks by each emitted row's height and is reset by executePagination.
        int maxHeightToAdjust = outputGrid.getContext().getMaxHeightToAdjust();// 输出行方法需要用到内部的最大高度

        // 复制一份输出的行对象
        AbstractPWGridRow outputRow = row.copy();
        // 记录剩余最大高度
        outputRow.setMaxHeightToAdjust(maxHeightToAdjust);
        // 获取剩余内容标识
        boolean remainContent = row.isRemainContent();
        // The row is a continuation of one that did not fit on the previous page. Its leftover
        // height becomes the new row height, raised to MIN_ROW_HEIGHT, so a remainder of 50 prints
        // 80 high. The flags are cleared so the row counts as finished unless it overflows again
        // below.
        if (remainContent) {
            // 当前行剩余高度
            int remainHeight = row.getReaminHeight();
            // 如果剩余高度以及小于了最小行高，则改为最小行高
            if (remainHeight < MIN_ROW_HEIGHT) {
                remainHeight = MIN_ROW_HEIGHT;
            }
            // 如果剩余高度不是0，则设置剩余的内容高度
            if (remainHeight != 0) {
                outputRow.setHeight(remainHeight);
            }
            // 设置剩余内容占的高度为0
            row.setRemainContent(false);
            // Clearing these before the overflow check lets the check record a fresh remainder if
            // even the continuation does not fit.
            row.setReaminHeight(0);

        }
        // 实际执行的行高度
        int rowHeight = outputRow.getHeight();
        // 输出实际高度
        int realHeight = rowHeight;
        // 如果指定高放不下
        if (rowHeight > maxHeightToAdjust) {
            // 实际使用高度设为最大可调整高度，剩余高度设为当前高度-最大高度
            realHeight = maxHeightToAdjust;
            // Example: a row 300 high with 200 free prints 200 now, and 100 is stored with the
            // remaining-content flag, which makes executeTitleRow call again for the rest.
            int remainHeight = rowHeight - maxHeightToAdjust;
            row.setReaminHeight(remainHeight);
            row.setRemainContent(true);
        }
        // 用于记录所有单元格中的最大高度
        int realMaxRowHeight = 0;
        // Becomes false as soon as any column yields text, or a vertically merged cell on a fresh
        // row; it decides below whether the row is dropped.
        boolean isBlankRow = true;
        // 开始循环列，以生成新的单元格对象
        for (; columnCursor < columnCount; columnCursor++) {
            // 提取当前位置列的信息
            AbstractPWGridColumn column = outputGrid.getColumn(columnCursor);
            // 提取当前列的设计时宽度
            int columnWidth = column.getWidth();

            // 从数据行定位到相应的单元格对象
            AbstractPWGridCell cell = row.getCell(columnCursor);
            // 复制一个此列的单元格对象
            AbstractPWGridCell outputCell = cell.copy();
            
            // realHeight is declared outside this loop, so a height raised for one column is the
            // starting height for every later column.
            String outputText = "";
            // 获取单元格的绑定源名称
            String dataSource = outputCell.getDatasource();
            // 获取其子组件列表
            List<IPrintWidget> children = outputCell.getChildren();
            // 如果有子组件的话，则处理子组件
            if (children != null && children.size() > 0) {
                // 设置其位置大小
                outputCell.setRectangle(new Rectangle(columnWidth, realHeight));
                // 列单元格中的数据超过指定的最大高度时，是否允许调整高度
                outputCell.setAdjustHeight(outputRow.isAdjustHeight());
                //  列单元格中的数据超过指定的最大高度时，可调整的最大高度
                outputCell.setMaxHeightToAdjust(maxHeightToAdjust);
                // 递归执行子组件的输出
                executeChildren(outputCell, children);
                // 获取执行完成后，最新的高度，以确定所有单元格中的最大高度
                realHeight = outputCell.getRectangle().height;
                // 单元格中的子控件全部清空掉，因为这些控制就是 设计时提取到的，整体一份。
                // 如果这里不清空，下次输出该行时，新复制的单元格中就是老的子控件对象 及信息。
                cell.getChildren().clear();
            } else {
                // 提取单元格的值
                ACellValue cellValue = outputCell.getCellValue();
                // On a continuation, the text is whatever the earlier split left on the original
                // design cell, not a fresh lookup of the value.
                if (remainContent) {
                    // 当前行剩余高度
                    int remainHeight = row.getReaminHeight();
                    
                    // This text was stored on the design cell by the split logic further down
                    // during the previous page's output.
                    outputText = cell.getOutputText(); // 处理普通剩余内容
                    
                    // 如果剩余高度不是0，则设置剩余的内容高度
                    if (remainHeight != 0) {
                        // The flags were reset above, so this only sees a non-zero value when the
                        // overflow check just recorded a new remainder.
                        outputRow.setHeight(remainHeight);
                    }

                } else {
                    // 如果没有绑定源名称，则说明是非数据绑定单元格，一律按照普通文本输出操作即可
                    if (StringUtils.isBlank(dataSource)) {
                        // 在此处判断单元格值的具体类型
                        if (cellValue instanceof CellValueText) {
                            // 处理普通文本
                            // 获取要输出的文本
                            outputText = ((CellValueText)cellValue).getValue();
                            // Plain text cells with formula data are evaluated. Detail rows
                            // resolve their fields against the current record through
                            // getFormulaValue, and other rows go through the TextRunner. The
                            // unformatted result is kept as the original output text before
                            // formatOutputValue applies the display format.
                            Field outputValue = null;
                            List<Object> formulaData = outputCell.getFormulaData();
                            TextRunner runner = (TextRunner)outputCell.getRunner();
                            if (formulaData != null && !formulaData.isEmpty()) { // 含有公式的情况
                                // getFormulaValue casts the grid to PWDataGrid, so only detail
                                // rows take this path.
                                if (row instanceof PWDetailRow) {
                                    // 对于grid的明细行，单独处理
                                    outputValue =
                                        new TextField(getFormulaValue(formulaData, outputGrid,
                                            outputCell, helper, visitor));
                                } else {
                                    // 其他为段落中的计算处理
                                    outputValue =
                                        new TextField(runner.getFormulaValue(formulaData,
                                            outputGrid, helper));
                                }

                            } else {
                                outputValue = new TextField(outputText);
                            }
                            if (outputValue != null) {
                                outputCell.setOriOutPutText(outputValue.toString());
                                outputValue = runner.formatOutputValue(outputValue);
                                outputText = outputValue.toString();
                            }

                        }
                    } else {// 绑定了 数据源有 2中情况：主数据源 ，系统模拟数据源
                        // For grids printed on every page this branch does nothing, and such a
                        // cell stays empty.
                        if (StringUtil.equals(dataSource, "$DsKey=[System]")) {//System
                            // 处理系统数据源
                            //不支持在固定页Grid中使用“getRowNumber()”
                            if (outputGrid.getPrintAtPage()!=PrintAtPage.All) {
                                // 行号特殊处理
                                if (StringUtil.equals(outputCell.getBindField(),
                                    "=getRowNumber()")) {
                                    // A detail row shows the running detail number; any other row
                                    // type prints the fixed text "1".
                                    if (outputRow instanceof PWDetailRow) {
                                        outputText = new TextField(String.valueOf(detailRowNumber)).toString();
                                    }else{
                                        outputText = "1";
                                    }
                                    
                                } else {// 非行号
                                    // 获取要输出的文本
                                    outputCell.setPageIndex(outputGrid.getPageIndex());
                                    // The page index is copied onto the cell first so that
                                    // page-dependent system formulas see the grid's current page;
                                    // a null result becomes empty text.
                                    Object formulaResult =
                                        R1PrintEngine.runFormula(helper, outputCell,
                                            outputCell.getBindField());
                                    Field outputValue =
                                        new TextField(formulaResult == null ? "" : formulaResult
                                            .toString());

                                    outputText = outputValue.toString();
                                    // 日期时间特殊处理
                                    if (("Date".equals(outputCell.getTextFormat()) || "Time"
                                        .equals(outputCell.getTextFormat()))
                                        && !StringUtil.equals(outputCell.getFormat(), "-")) {
                                        // Date and Time cells are reformatted through Formats with
                                        // the cell's own format pattern, unless the pattern is
                                        // "-".
                                        FormatResult result =
                                            Formats.getFormat(outputCell.getFormat()).format(
                                                new Variant(outputValue.getValue()));
                                        outputValue = new TextField(result.toString());
                                        outputText = outputValue.toString();
                                    }
                                }
                                // For system cells the stored original text is the final one,
                                // after any date or time formatting.
                                outputCell.setOriOutPutText(outputText);
                            }

                        } else  {
                            // 处理主数据源
                            // 统计字段
                            if (cellValue instanceof CellValueStat) {// 统计值的处理
                                // The visitor computes the statistic for the grid's data source,
                                // and the TextRunner applies the cell's display format.
                                CellValueStat statField = (CellValueStat)cellValue;
                                Field outputValue = visitor.getFieldVal(dataSource, statField);
                                TextRunner runner = (TextRunner)outputCell.getRunner();
                                outputValue = runner.formatOutputValue(outputValue);
                                outputText = outputValue.toString();
                            }
                            // 字段数据
                            else if (cellValue instanceof CellValueField) {
                                CellValueField cellField = (CellValueField)cellValue;
                                Field outputValue = visitor.getFieldVal(dataSource, cellField);
                                // An image value is not drawn as text: the bytes are fetched by
                                // URL and wrapped in a PWPicture child of the output cell. A blank
                                // URL or missing bytes leave the cell empty.
                                if (outputValue instanceof ImageField) {// 图片
                                    // 把图像数据写进去
                                    ImageField imageField = (ImageField)outputValue;
                                    String imageUrl = (String)outputValue.getValue();
                                    if(StringUtils.isNotBlank(imageUrl)){// 图片按URL获取，空地址跳过
                                        byte[] imageByte = helper.getDataHelper().getImageByte(imageUrl);
                                        if (imageByte != null) {
                                            
                                            // The image is decoded only to read its pixel size,
                                            // which pixel2Lom converts into the layout units used
                                            // for cell widths and heights.
                                            Image image = ImageUtil.makeImage(imageByte);
                                            imageField.setImageByte(imageByte);
                                            imageField.setWidth(Util.pixel2Lom(image.getWidth(null)));
                                            imageField.setHeight(Util.pixel2Lom(image.getHeight(null)));
                                            
                                            PWPicture pwPicture = new PWPicture();
                                            pwPicture.setId("");
                                            pwPicture.setPrintable(true);
                                            pwPicture.setType("Picture");
                                            pwPicture.setScaleType(PWPicture.SCALE_FIT);
                                            
                                            
                                            // calcImageSize fits the image's own size into the
                                            // column width and current row height; the picture
                                            // uses SCALE_FIT at the top-left corner of the cell.
                                            Number[] size = ImageUtil.calcImageSize(imageField.getWidth().intValue(), imageField.getHeight().intValue(),
                                                columnWidth, realHeight);
                                            pwPicture.setRectangle(new Rectangle(0, 0, size[0]
                                                .intValue(), size[1].intValue()));
                                            pwPicture.setOutputValue(imageField);
                                            pwPicture.setAdjustHeight(outputRow.isAdjustHeight());
                                            outputCell.addChild(pwPicture);
                                        }
                                    }
                                    // The text is cleared so that only the picture is rendered in
                                    // this cell.
                                    outputText = "";
                                    outputCell.setOriOutPutText(outputText);
                                } else if (outputValue != null) {// 普通文本
                                    outputCell.setOriOutPutText(outputValue.toString());
                                    TextRunner runner = (TextRunner)outputCell.getRunner();
                                    outputValue = runner.formatOutputValue(outputValue);
                                    outputText = outputValue.toString();
                                } else {
                                    // A missing field value prints as empty text rather than
                                    // failing.
                                    outputText = "";
                                }
                            }
                            
                        }
                    }
                }
                // 按字符输出
                if (row.isRemainContent()) {
                    // The row is being split across pages, either because it overflowed above or
                    // because an earlier column set the flag further down. The visible part is cut
                    // to fit, and the rest is stored on the design cell for the next call.
                    int width = columnWidth;
                    int height = realHeight;
                    // A merged cell is measured over its whole merged area from getMergeInfo,
                    // using the taller of that and the current height.
                    if (cell.getMergeType() == MergeType.Merged) {
                        MergeBlock mergeBlock = cell.getMergeBlock();
                        Dimension mergeInfo = getMergeInfo(mergeBlock);
                        width = mergeInfo.width;
                        if (mergeInfo.height > height)
                            height = mergeInfo.height;
                    }
                    // Cells bound to a delayed variable are not split by character; they keep
                    // their full text, which is only marked as height-adjusted.
                    if(!DelayVarProvider.isBindDelayVar(outputCell)){//绑定有延迟变量的单元格，不支持按字符分割
                        AdjustHeightUtil.AdjustInfo adjustInfo =
                            AdjustHeightUtil.getInstance().adjustHeight(outputText,
                                StyleAccess.getStyle(outputCell), width, height, maxHeightToAdjust);
                        outputText = adjustInfo.getUsedText();
                        outputCell.setTextHeight(adjustInfo.getTextHeight());
                        // 记录行单元格剩余内容
                        cell.setOutputText(adjustInfo.getRemainText());
                    }                    
                    outputCell.setAdjustHeight(true);
                } else {
                    // 如果需要调整高度
                    // 且 cell.getDivideCharNums()>0 为了解决循环产生组头时，汇总之后在其前面加入合计文本与数值。
                    // 该文本数值是前面循环输出的date中计算出来，不能再次进行计算。
                    if (isAdjuestHeightRow(outputRow)&&cell.getDivideCharNums()<=0) {
                        int width = columnWidth;
                        int height = realHeight;
                        if (cell.getMergeType() == MergeType.Merged) {
                            MergeBlock mergeBlock = cell.getMergeBlock();
                            Dimension mergeInfo = getMergeInfo(mergeBlock);
                            width = mergeInfo.width;
                            if (mergeInfo.height > height)
                                height = mergeInfo.height;
                        }
                        // 进行当前行高计算操作
                        AdjustHeightUtil.AdjustInfo adjustInfo =
                            AdjustHeightUtil.getInstance().adjustHeight(outputText,
                                StyleAccess.getStyle(outputCell), width, height, maxHeightToAdjust);
                        // Example: height 100 and text needing 160 gives addHeight 60, so
                        // realHeight becomes 160. For a merged cell whose realHeight is under the
                        // design row height, the extra is added to the row height instead, so a
                        // 100-high row gets 160 whatever smaller value realHeight held.
                        int usedHeight = adjustInfo.getUsedHeight();
                        if (usedHeight > height) {
                            // 此次计算出的高度比原来要高时，就在原来高度的基础上，加上多出来的高度
                            int addHeight = usedHeight - height;
                            // 相邻合并单元格不调整
                            if (cell.getMergeType() == MergeType.Merged && (realHeight < row.getHeight())) {
                                realHeight = row.getHeight() + addHeight;
                            } else {
                                 realHeight += addHeight;
                            }
                        }
                        // 设置输出单元格高度已经是调整过的
                        outputCell.setAdjustHeight(true);
                        // The measured text height is passed to the output cell so rendering does
                        // not estimate it again.
                        outputCell.setTextHeight(adjustInfo.getTextHeight());// 给到实际输出
                                                                             // 不需要在动态估算了
                        cell.setAdjustHeight(true);

                        // Text that does not fit is carried over to the next page by default;
                        // subclasses can return false from rowOverPage to keep it on one page
                        // instead.
                        if (rowOverPage()) {
                            // 如果允许行跨页输出，则把剩余的内容写回原cell
                            String remainText = adjustInfo.getRemainText();                            
                            // Delayed-variable cells store no remainder and keep their full text,
                            // because they cannot be split by character.
                            if(DelayVarProvider.isBindDelayVar(outputCell)){
                                remainText = null;//绑定有延迟变量的单元格，不支持按字符分割
                            }else{
                                outputText = adjustInfo.getUsedText(); 
                            }
                            // 记录行单元格剩余内容
                            cell.setOutputText(remainText);

                            // 非行跨页剩余才能进入下一页； 而 行跨页剩余从原单元格中恢复
                            if (!row.isRemainContent() && remainText != null
                                && outputGrid.getPrintAtPage() != PrintAtPage.All) {
                                realHeight = usedHeight;
                                row.setRemainContent(true);
                            }
                        } else if(ExecuteContext.get().isRunFast()&&!DelayVarProvider.isBindDelayVar(outputCell)){
                            // 如果不允许行跨页
                            // 且单元格计算出的剩余内容有实际使用的内容，则把截取的内容输出来,其余的尾丢弃
                            outputText = adjustInfo.getUsedText();
                        }
                        // 非行剩余且非行需要调整高度
                    } else {
                        // 清空行单元格剩余内容
                        cell.setOutputText("");
                        // A row that is not measured clears any leftover text on the design cell,
                        // so a stale remainder cannot reappear on a later output of this row.
                        cell.setRemainContent(false);
                    }
                }
            }
            // 设置输出单元格的位置大小
            outputCell.setRectangle(new Rectangle(columnWidth, realHeight));
            // The output cell's width is the design column width, and its height is the height
            // reached after measuring this column.
            outputCell.setOutputText(outputText);

            // 把输出单元格置入最后输出的行对象中
            outputRow.addCell(outputCell);
            // 先记录最大高度,留待下一步给所有的单元格纠正最大高度
            if (realHeight > realMaxRowHeight) {
                realMaxRowHeight = realHeight;
            }
            MergeBlock mergeBlock;
            // Text makes the row non-blank. On a fresh row, a vertically merged cell also counts,
            // because the merge was already laid out at design time.
            if (StringUtils.isNotBlank(outputText)
                || (!remainContent && (mergeBlock = cell.getMergeBlock()) != null
                    && mergeBlock.isVerticalMerge())) {// 非行剩余的因为设计时处理过合并行所以用mergeBlock行属性判断下就可以是否为空行。
                // 只要有一个单元格不为空
                isBlankRow = false;
            }
        }

        // Blank rows are dropped when the grid hides blank rows or when they are empty
        // continuations. With sub-grids they are kept but marked blank so that rendering skips
        // them while sub-grid expansion still runs.
        if (isBlankRow && (outputGrid.isNotBlankRow() || remainContent) && !isHaveSubGrid(outputGrid)) {
            // 单据体空白行不输出
            return;
        }
        if (isBlankRow && (outputGrid.isNotBlankRow() || remainContent)) {
            // 有子表格时空行不能跳过，设行的outputRow(copy)的blankRow=true，以便输出时跳过空行渲染
            outputRow.setBlankRow(true);
        }

        // 最大高度计算完成 需要给所有的单元格调整一下高度!!!!!
        if (outputRow.isAdjustHeight() || row.isRemainContent()) {
            // Rows that may grow, and rows being split, have every cell stretched to the tallest
            // cell so that borders line up across the row.
            int cellCount = outputRow.getCellCount();
            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                AbstractPWGridCell cell = outputRow.getCell(cellIndex);
                if (cell == null)
                    continue;
                cell.adjustHeight(realMaxRowHeight);
            }
        }
        outputRow.setHeight(realMaxRowHeight);

        // 修改行高度, 并输出到grid的缓存区
        final PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        // A plugin cancelling in the after-row event keeps the row out of the buffer, and the page
        // space is not consumed.
        if (pluginProxy != null) {
            AfterOutputRowEvent evt = new AfterOutputRowEvent(outputRow);
            pluginProxy.fireAfterOutputRow(evt);
            if(evt.isCancleOutput()){
                return;
            }
        }
        // Example: 500 free and a 120-high row leaves 380, which is written back to the grid
        // context so the next row and nested TextRunners see it.
        outputGrid.outputRow(outputRow);
        // 记录一下最大高度需要减少的新大小,留着后面的TextRunner来使用
        maxHeightToAdjust -= outputRow.getHeight();
        // 要给grid也保存一下 以便于当回收不足时，给TextRunner使用
        outputGrid.getContext().setMaxHeightToAdjust(maxHeightToAdjust);
        // 如果是明细行，则继续处理其后的子表格
        executeCalSubGrid(outputGrid, row, visitor, outputRow, maxHeightToAdjust, remainContent);
    }

    /** 计算当前行是否属于需要调整的行 **/
    protected boolean isAdjuestHeightRow(AbstractPWGridRow outputRow) {
        // 明细和组头行可以调整高度
        if (outputRow.isAdjustHeight() && outputRow.getRowType() != PWStatRow.ROW_TYPE) {
            // Only rows flagged as adjustable and not of the statistic row type may grow; for
            // example, a statistic row is never re-measured even when its adjust flag is set.
            return true;
        }
        return false;
    }

    /**
     * 是否允许行跨页输出
     */
    protected boolean rowOverPage() {
        // Hook for subclasses; true lets text that does not fit continue in a split row on the
        // next page.
        return true;
    }

    /**
     * Lays out a cell's child widgets inside the cell's rectangle, or inside the merged area for
     * merged cells. Each child is clipped to the container, told it prints inside a container, and
     * given its own maximum growth. After all children run, the container grows to the lowest
     * child bottom. Example: container height 100, child at y 20 with height 100 is clipped to 80.
     */
    @Override
    public void executeChildren(IPrintWidgetContainer cell, List<IPrintWidget> children) {
        AbstractPWGridCell outputCell = (AbstractPWGridCell)cell;
        Rectangle rectangle = outputCell.getRectangle();
        int containerHeight = rectangle.height;
        int containerWidth = rectangle.width;
        int maxHeight = 0;
        // 循环提取要输出的对象
        for (IPrintWidget child : children) {
            if (outputCell.getMergeType() == MergeType.Merged) {
                MergeBlock mergeBlock = outputCell.getMergeBlock();
                Dimension mergeInfo = getMergeInfo(mergeBlock);
                containerWidth = mergeInfo.width;
                containerHeight = mergeInfo.height;
            }
            Rectangle curReact = child.getRectangle();
            int realWidth = curReact.width;
            int realHeight = curReact.height;
            // 如果容器的高度已经高度控件的y+控件高度时，则控件高度为容器高度-控件y的高度
            if ((containerHeight - curReact.y) < curReact.getHeight()) {
                realHeight = containerHeight - curReact.y;
            }
            // 如果控件的x+控件的宽度超过容器的宽度，则需要修改控件的输出宽度
            if ((containerWidth - curReact.x - curReact.width) < 0) {
                realWidth = containerWidth - curReact.x;
            }
            // 如果容器内的控件指定了超过指定高度时可允许调整高度，则在后续过程中，也需要把这个值传递下去
            int maxHeightToAdjuest =
                outputCell.isAdjustHeight() ? outputCell.getMaxHeightToAdjust() : containerHeight;
            // 特殊处理，容器中控件的最大可调整输出高度，需要减去控件的y值
            maxHeightToAdjuest -= curReact.y;
            child.setMaxHeightToAdjust(maxHeightToAdjuest);
            if (child instanceof AbstractPrintWidget) {
                ((AbstractPrintWidget)child).setPrintAtPage(PrintAtPage.InContainer);
            }
            // The clipped size is written back into the child's rectangle before its runner
            // executes.
            curReact.setSize(realWidth, realHeight);
            child.getRectangle().setRect(curReact);
            child.getRunner().execute(helper);
            // 统计出子控件输出的最大的 y+高度
            int rY = curReact.y + curReact.height;
            // Keeps the largest y plus height among the children; for example, a child at y 20
            // that is 150 high gives 170, which then becomes the container height.
            if (maxHeight < rY) {
                maxHeight = rY;
            }
        }
        // 如果子控件所占的最大高度超过了容器本身的高度，则修改容器高度,以方便后面的剩余空间计算
        if (maxHeight > containerHeight) {
            rectangle.setSize(containerWidth, maxHeight);
            outputCell.setRectangle(rectangle);
        }
    }

    /**
     * 判断行是否需要换页
     *
     * @param outputGrid
     */
    protected void executePagination(T outputGrid) {
        // 明细超过一行的最低高度 才进行分页回收
        if (!needPagination(outputGrid)) {
            // Pagination only happens when needPagination reports too little space. The rows
            // already printed are flushed first, because cacheOutput copies them and
            // recordPosition measures from the current rectangle and remaining space before they
            // change.
            return;
        }
        // 就需要对数据表格分页了
        // 先保存数据表格已经输出的部分
        cacheOutput(outputGrid);
        // 输出当前数据表格的分页线
        if(getRelativeContext() instanceof SpliceRelativeContext && !((SpliceRelativeContext)getRelativeContext()).getDesignWidgetToPage().isEmpty()){
            // When splice page widgets are configured, the runner releases its output widget here,
            // before the grid moves to the next page.
            this.endOutput(outputGrid);
        }
        // 获取相对信息上下文的当前记录的Y值
        int relativeY = getRelativeContext().scanYFromEveryPagePool(outputGrid);
        // 非此行为正常分页
        int startY = getHeaderHeight();
        //循环组头处理：当前组头放不下换页，组头对应的组尾和上级组摘要就有了连续的Y值，无需再加上下文中记录的每页上最下侧的Y值，即relativeY
        if (relativeY != -1) {
            // A recorded Y from the page pool, -1 meaning none, replaces the header height, so
            // group footers and summaries continue directly below a group header that moved pages.
            startY = relativeY;
        }
        // 自增加页数
        outputGrid.setPageIndex(outputGrid.getPageIndex() + 1);
        // 调整表格的开始位置
        Rectangle rectangle = outputGrid.getRectangle();
        // Example: container height 1000 and a header of 120 restart the grid at y 120 with 880
        // free.
        rectangle.setRect(rectangle.getX(), startY, rectangle.getWidth(), rectangle.getHeight());
        // 调整可调整高度，注意重新获取容器高度
        outputGrid.getContext().setMaxHeightToAdjust(
            outputGrid.getContext().getContainerHeight() - startY);

        if(getRelativeContext() instanceof SpliceRelativeContext && !((SpliceRelativeContext)getRelativeContext()).getDesignWidgetToPage().isEmpty()){
            //新增处理第N页变化的控件
            AbstractPrintWidget designWidget = RelativeContextUtils.getDesignWidget(outputGrid.getId(), (SpliceRelativeContext) getRelativeContext());
            // If a splice page defines its own copy of this grid, the original stops emitting rows
            // through the skip flag. A copy with cleared output columns and the original style is
            // placed at the page's header height and queued for the new page. A plain copy of the
            // design widget is also registered as a splice paging widget.
            if(designWidget != null){
                ((SpliceRelativeContext) getRelativeContext()).setSkipGrid(true);
                AbstractPrintWidget  copy = outputGrid.copy();
                Rectangle copyRect = new Rectangle();
                copyRect.setLocation(designWidget.getRectangle().x, RelativeContextUtils.getPageHeaderOrFooterHeight(((SpliceRelativeContext) getRelativeContext()).getCalPage(),true));
                copyRect.setSize(designWidget.getRectangle().width, designWidget.getRectangle().height);
                copy.setRectangle(copyRect);

                if(copy instanceof PWDataGrid){
                    ((PWDataGrid)copy).getOutputColumns().clear();
                    ((PWDataGrid)copy).setStyle(outputGrid.getStyle());
                    // 当前页的组合控件（复制出来的），设值rowCursor=0，以便处理当前组合控件的每页显示组头时，去除重复的组头
                    if(this instanceof TitleRowEveryPageRunner){
                        ((GridExecuteContext)copy.getContext()).setRowCursor(0);
                    }
                }else if(copy instanceof PWLayoutGrid){
                    ((PWLayoutGrid)copy).getOutputColumns().clear();
                    ((PWLayoutGrid)copy).setStyle(outputGrid.getStyle());
                }
                ((SpliceRelativeContext) getRelativeContext()).addWidgetToNewPage(copy);

                AbstractPrintWidget copyRaw = designWidget.copy();
                Rectangle rawRect = new Rectangle();
                rawRect.setLocation(designWidget.getRectangle().x, designWidget.getRectangle().y);
                rawRect.setSize(designWidget.getRectangle().width, designWidget.getRectangle().height);
                copyRaw.setRectangle(rawRect);
                
                if(copyRaw instanceof PWDataGrid){
                    ((PWDataGrid)copyRaw).getOutputColumns().clear();
                } else if (copy instanceof PWLayoutGrid) {
                    ((PWLayoutGrid)copyRaw).getOutputColumns().clear();
                }
                ((SpliceRelativeContext) (getRelativeContext())).addWidgetToSplicePagingWidget(copyRaw);
            }
        }

    }

    /**
     * 判断是否需要换页
     *
     * @param outputGrid
     * @return
     */
    protected boolean needPagination(AbstractPWGrid outputGrid) {
        // Reports whether the next design row, found through the grid's row cursor, needs a new
        // page; with no rows left it reports false.
        int maxAdjustHeight = outputGrid.getContext().getMaxHeightToAdjust();
        int rowCursor = outputGrid.getRowCursor();
        int rowsCount = outputGrid.getRowsCount();
        if (rowCursor >= rowsCount) {
            return false;
        }
        int rowHeight = outputGrid.getRow(rowCursor).getHeight();
        // 此处判断是否换页
        if (rowHeight >= MIN_ROW_HEIGHT && maxAdjustHeight < MIN_ROW_HEIGHT) {
            // Example: a 100-high row with 70 free breaks, because 70 is below 80. A 40-high row
            // with 30 free breaks, and with 50 free it stays on the page.
            return true;
        } else if (rowHeight <= MIN_ROW_HEIGHT && maxAdjustHeight < rowHeight) {
            // 如果本身高度就比最小高度小，那最大值不应该小于当前行高度，如果小就应该换页
            return true;
        }
        return false;
    }

    /**
     * Raises the after-output grid plugin event with the widget that is about to be cached.
     */
    @Override
    protected void beforeCacheOutput(AbstractPrintWidget outputWidget) {
        final PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        if (pluginProxy != null) {
            // 输出控件事件
            AfterOutputGridEvent evt = new AfterOutputGridEvent((AbstractPWGrid) outputWidget);
            pluginProxy.fireAfterOutputWidget(evt);
        }
    }

    /**
     * 保存未回收部分的数据并清空
     *
     * @param outputWidget
     */
    @Override
    public void cacheOutput(AbstractPrintWidget outputWidget) {
        // Only canvas grids with buffered rows are flushed; an empty buffer leaves the grid and
        // its recorded position untouched. The rows go into a fresh copy that also shares the
        // sub-grid list, and border and merge fixes are applied to that copy only.
        AbstractPWGrid grid = (AbstractPWGrid)outputWidget;
        if (grid.isCanvasWidget() && grid.getOutputRows().size() > 0) {
            // 复制数据表格对象
            AbstractPWGrid copy = grid.copy();
            List<AbstractPWGridRow> outputRows = grid.getOutputRows();
            for (AbstractPWGridRow row : outputRows) {
                copy.outputRow(row);
            }
            if(grid instanceof PWDataGrid)
                ((PWDataGrid)copy).setSubDataGrids(((PWDataGrid)grid).getSubDataGrids());

            // 处理下边框
            handGridBorder(grid, copy);
            // 合并单元格
            handMerge(copy);

            // The copy, not the live grid, is cached, so the live grid can keep its design state
            // and go on to the next page.
            super.cacheOutput(copy);

            // The position must be recorded before the buffer is cleared, because the rows just
            // cached define this page's used height.
            recordPosition(grid);
            // 对grid要清空内容.因为每次都是分布输出的
            grid.getOutputRows().clear();
        }
    }

    /**
     * 处理决定跨行的情况
     *
     * @param outputGrid
     */
    protected void handMerge(AbstractPWGrid outputGrid) {
        // Resolves merges within one page's rows. The first buffered row may start merged blocks,
        // so a merge cut by a page break begins again. Merged cells are resized to cover following
        // rows and columns, and covered cells are removed, except for some cells in sub-grid rows.
        // A right-hand sub-grid widens the column count, and sub-grid rows use the sub-grid's
        // column count.
        List<AbstractPWGridRow> outputRows = outputGrid.getOutputRows();
        int columnCount = outputGrid.getColumnCount();
        // 如果有子表格向右展开的时候,列数要发生变化
        if (outputGrid instanceof PWDataGrid
            && !CollectionUtils.isEmpty(((PWDataGrid)outputGrid).getSubDataGrids())) {
            PWDataGrid subGrid = ((PWDataGrid)outputGrid).getSubDataGrids().get(0);
            if ("right".equals(subGrid.getSubGridDirection())) {
                columnCount += subGrid.getColumnCount();
            }
        }
        for (int i = 0; i < outputRows.size(); i++) {
            AbstractPWGridRow row = outputRows.get(i);
            if (row.isSubRow() && outputGrid instanceof PWDataGrid) {
                columnCount =
                    ((PWDataGrid)outputGrid).getSubDataGrids().get(0).getColumnCount();
                // 子表格向下展开或者向右展开的时候处理比较复杂,不宜大于columnCount
            }
            for (int j = 0; j < columnCount; j++) {
                AbstractPWGridCell cell = row.getCell(j);
                if (cell == null) {
                    continue;
                }
                // 决定跨行
                if (i == 0 && MergeUtils.canChangeMergeType(cell, j)) {
                    // On the page's first row, MergeUtils decides whether a covered cell becomes
                    // the visible start of the remaining merge.
                    cell.setMergeType(MergeType.Merged);
                }
                if (cell.getMergeType() == MergeType.Merged) {
                    MergeBlock block = cell.getMergeBlock();
                    Rectangle rectangle = cell.getRectangle();
                    // 对该关联合并单元格进行处理
                    // 1、获取 总宽度
                    int columnStart = block.getLeft();
                    int colunmEnd = block.getRight();
                    int rowStart = block.getTop();
                    int rowEnd = block.getBottom();
                    // 纵向合并
                    // 需要进行根据合并后的高度更改
                    int step = 1;
                    int rowHeight = rectangle.height;
                    // The merged cell's height grows by the following buffered rows. For example,
                    // a block spanning rows 2 to 4 adds the next two rows, and the loop stops at
                    // the end of the page's buffer. Sub-grid cells add only the heights of covered
                    // next cells; main cells ask MergeUtils for each output row's share.
                    for (int rowIndex = rowStart; rowIndex < rowEnd; step++, rowIndex++) {
                        if ((i + step) >= outputRows.size()) {
                            break;
                        }
                        AbstractPWGridRow nextRow = outputRows.get(i + step);
                        if (cell.isSubCell()) {
                            AbstractPWGridCell nextCell = nextRow.getCell(j);
                            if (nextCell != null && MergeType.BeMerged == nextCell.getMergeType()) {
                                rowHeight += nextCell.getRectangle().height;
                            }
                        } else {
                            rowHeight +=
                                MergeUtils.getMergeAddHeight(getOutputWidget(),
                                    nextRow, block);// 这里不要使用原始行，使用输出行
                        }
                    }
                    // 横向合并
                    // 需要进行根据合并后的宽度更改
                    step = 1;
                    int columnWidth = rectangle.width;
                    // Width grows the same way. For example, a block from column 0 to column 2
                    // adds the widths of the next two output cells, and the loop stops at the
                    // column count.
                    for (int colIndex = columnStart; colIndex < colunmEnd; step++, colIndex++) {
                        if ((j + step) >= columnCount) {
                            break;
                        }
                        columnWidth += row.getCell(j + step).getRectangle().width;// 使用输出行
                    }
                    // 设置单元格的矩形
                    cell.setRectangle(new Rectangle(rectangle.x, rectangle.y, columnWidth,
                        rowHeight));

                    // 跨行合并
                    // 跨行合并带线框合并的处理,根据规则重新计算一下,合并的单元格是否要带线框
                    if (rowEnd > rowStart && i + rowEnd - rowStart >= outputRows.size() - 1) {
                        // When the block reaches or runs past the last buffered row, MergeUtils
                        // recomputes the merged cell's border style.
                        MergeUtils.adjustMergeCellStyle(getOutputWidget(), cell);
                    }
                } else if (cell.getMergeType() == MergeType.BeMerged) {// 不是跨行的话,就将被跨的部分去掉
                    // 处理跨行的情况   保留第一条和最后一条
                    if (row.isSubRow() && outputGrid instanceof PWDataGrid && i == 0 && cell.getMergeBlock().getBottom() > 0) {
                        // In a sub-grid row on the page's first row the covered cell stays but is
                        // emptied. For a single-row block, cells right of the block's left column
                        // are removed.
                        cell.setOutputText("");// 首行保留
                        MergeBlock block = cell.getMergeBlock();
                        if(block.getBottom() == block.getTop()) {
                            if (j > block.getLeft() && j <= block.getRight()) {
                                row.setCell(j, null);
                            }
                        } else if(block.getBottom() - block.getTop() > 0) {
                        }
                    } else if(row.isSubRow() && outputGrid instanceof PWDataGrid && i == outputRows.size()-1 && cell.getMergeBlock().getBottom() > 0) { // 尾行处理
                        // In a sub-grid row on the page's last row the covered cell is emptied,
                        // and its top border is removed; the first and last columns also lose
                        // their outer left or right border.
                        Style style = cell.getStyle();
                        StyleAttributes sa = style.getNewAttribute();
                        sa.setBorderLineStyle(Styles.Position.TOP, LineStyle.NULL_LINE);
                        if (j == 0) {
                            sa.setBorderLineStyle(Styles.Position.LEFT,LineStyle.NULL_LINE);
                        } else if (j == columnCount-1) {
                            sa.setBorderLineStyle(Styles.Position.RIGHT,LineStyle.NULL_LINE);
                        }
                        cell.setStyle(Styles.getStyle(sa));

                        cell.setOutputText(""); // 尾行保留
                        MergeBlock block = cell.getMergeBlock();
                        if(block.getBottom() == block.getTop()) {
                            if (j > block.getLeft() && j <= block.getRight()) {
                                row.setCell(j, null);
                            }
                        }
                    } else {
                        // Any other covered cell is removed, since the resized merged cell now
                        // draws over it.
                        row.setCell(j, null);
                    }
                }
            }
        }
    }

    /**
     * 合并单元格的大小信息，即第一个单元格需要多大才能显示下合并单元格的内容。
     *
     * @param block
     * @return
     */
    protected Dimension getMergeInfo(MergeBlock block) {
        // 获取总高度
        int columnStart = block.getLeft();
        // Bounds are inclusive and read from the design rows and columns of the output widget.
        // Example: columns 1 to 2 of widths 100 and 150 and rows 0 to 1 of heights 60 and 40 give
        // 250 by 100.
        int colunmEnd = block.getRight();
        int rowStart = block.getTop();
        int rowEnd = block.getBottom();
        int rowHeight = 0;

        for (int rowIndex = rowStart; rowIndex <= rowEnd; rowIndex++) {
            rowHeight += getOutputWidget().getRow(rowIndex).getHeight();
        }
        int columnWidth = 0;
        for (int colIndex = columnStart; colIndex <= colunmEnd; colIndex++) {
            columnWidth += getOutputWidget().getColumn(colIndex).getWidth();
        }
        return new Dimension(columnWidth, rowHeight);
    }

    /**
     * 处理表格的边框线
     *
     * @param grid
     * @param copy
     */
    protected void handGridBorder(AbstractPWGrid grid, AbstractPWGrid copy) {
        // 取得线条信息
        // 从原始的设计时对象上，取出上下2条线的样式
        Style gridStyle = grid.getStyle();
        // Draws the grid's outer top and bottom borders on a page's copy. Cells on the first
        // buffered row with no top line get the grid's top border, with line style and color from
        // the matching design row cell. Cells on the last row with no bottom line get a bottom
        // border. Sub-grid cells take their styles from the sub-grid's design rows.
        int rowCount = copy.getOutputRows().size();
        List<PWDataGrid> subDataGrids = new ArrayList<>(10);
        if (copy instanceof PWDataGrid) {
            subDataGrids = ((PWDataGrid)copy).getSubDataGrids();
        }
        // 上边框线
        Border borderTop = gridStyle.getBorder(Styles.Position.TOP);
        if (borderTop != null && !borderTop.isNull()) {
            // Assumes the copy has at least one buffered row, which cacheOutput checks before
            // calling.
            AbstractPWGridRow outputRow = copy.getOutputRow(0);
            int curRowIndex = outputRow.getRowIndex();
            AbstractPWGridRow curDesignRow;
            if (outputRow.isSubRow()) {
                curDesignRow =
                    ((PWDataGrid)copy).getSubDataGrids().get(0).getRow(curRowIndex);
            } else {
                curDesignRow = copy.getRow(curRowIndex);
            }
            int cellCount = outputRow.getCellCount();

            for (int i = 0; i < cellCount; i++) {
                AbstractPWGridCell cell = outputRow.getCell(i);
                if (cell == null) {
                    continue;
                }
                Style style = cell.getStyle();
                LineStyle borderLineStyle = style.getBorderLineStyle(Styles.Position.TOP);
                if (borderLineStyle == LineStyle.NULL_LINE) {
                    // 取出样式
                    StyleAttributes sa = style.getNewAttribute();
                    // 上边框线不为空时，就应该显示为这个上边框线样式
                    sa.setBorder(borderTop);
                    // Main-grid cells copy the design cell's top line only when the design row has
                    // that column, since the output row can be wider than the design row.
                    if (!cell.isSubCell()) {
                        if (i <= (curDesignRow.getCellCount() - 1)) {
                            // 从此原行的单元格样式上，取出线条的样式出来，角度，颜色
                            Style curCellStyle = curDesignRow.getCell(i).getStyle();
                            sa.setBorderLineStyle(Styles.Position.TOP,
                                curCellStyle.getBorderLineStyle(Styles.Position.TOP));
                            sa.setBorderColor(Styles.Position.TOP,
                                curCellStyle.getBorderColor(Styles.Position.TOP));
                        }
                    } else if (!subDataGrids.isEmpty()) {// 添加的是子表格单元格,应从子表格取边框样式
                        // 单元格的rowIndex就是行号，padSubRow调用后setRowIndex
                        int subRowIndex = cell.getRowIndex();
                        // A sub-grid cell stores its sub-grid row index, and its column in the
                        // sub-grid is its output column minus the main row's cell count.
                        AbstractPWGridRow curSubDesignRow =
                            subDataGrids.get(0).getRow(subRowIndex);
                        Style curSubCellStyle =
                            curSubDesignRow.getCell(i - curDesignRow.getCellCount()).getStyle();
                        sa.setBorderLineStyle(Styles.Position.TOP,
                            curSubCellStyle.getBorderLineStyle(Styles.Position.TOP));
                        sa.setBorderColor(Styles.Position.TOP,
                            curSubCellStyle.getBorderColor(Styles.Position.TOP));
                    }
                    // 设置最新的单元格样式
                    cell.setStyle(Styles.getStyle(sa));
                }
            }
        }
        // 下边框线
        Border borderButtom = gridStyle.getBorder(Styles.Position.BOTTOM);
        // The sub-grid's own bottom border is used for sub-grid cells, when a sub-grid exists and
        // defines one.
        Border subBorderButtom = null;
        if (grid instanceof PWDataGrid
            && !CollectionUtils.isEmpty((((PWDataGrid)grid).getSubDataGrids()))) {
            PWDataGrid subGrid = ((PWDataGrid)grid).getSubDataGrids().get(0);
            if (subGrid != null)
                subBorderButtom = subGrid.getStyle().getBorder(Styles.Position.BOTTOM);
        }
        if (borderButtom != null && !borderButtom.isNull()) {
            AbstractPWGridRow outputRow = copy.getOutputRow(rowCount - 1);
            // 根据输出的行的序号，从初始的设计时行对象中，取出对应的距离，并从中获取单元格的对应线框的样式
            int curRowIndex = outputRow.getRowIndex();
            int designRowCount = copy.getRowsCount();
            boolean subRow = outputRow.isSubRow();
            AbstractPWGridRow curDesignRow = null;
            if (!subRow) {
                // 在跨页的情况下，也有可能不是复合控件了。而是 子表格上的行 。
                // 哪么这里只能取出对应的主表格对应下标没有对应的行
                curDesignRow = copy.getRow(curRowIndex);
            }
            AbstractPWGridRow finalDesignRow = null;
            AbstractPWGridRow nextDesignRow = null;
            // If the last output row maps to the last design row, its own bottom line styles the
            // page bottom. Otherwise the top line of the design row below continues the page,
            // because the cut falls inside the design.
            if (curRowIndex + 1 == designRowCount) {
                // 是主表格设计的最后一行
                finalDesignRow = copy.getRow(curRowIndex);
            } else if ((curRowIndex + 1) < (designRowCount)) {
                // 主表格带子表格
                nextDesignRow = copy.getRow(curRowIndex + 1);
            }
            int cellCount = outputRow.getCellCount();
            for (int i = 0; i < cellCount; i++) {
                AbstractPWGridCell cell = outputRow.getCell(i);
                // 如果是主表格带子表格呈现的话可能需要重新取cell
                if (cell == null) {
                    // When the last row has no cell in this column, the nearest earlier buffered
                    // row that does is styled instead.
                    ListIterator outRowIt =
                        copy.getOutputRows().listIterator(copy.getOutputRows().size() - 1);
                    // 最后一行cell为null往前一行取，倒序查找
                    while (outRowIt.hasPrevious()) {
                        cell = ((AbstractPWGridRow)outRowIt.previous()).getCell(i);
                        if (cell != null)
                            break;
                    }
                    if (cell == null)
                        continue;
                }
                // 取出样式
                Style style = cell.getStyle();
                MergeType mergeType = cell.getMergeType();
                LineStyle borderLineStyle = style.getBorderLineStyle(Styles.Position.BOTTOM);
                if (borderLineStyle == LineStyle.NULL_LINE) {
                    // 取出样式
                    StyleAttributes sa = style.getNewAttribute();
                    if (cell.isSubCell() && subBorderButtom != null) {// 如果是子表格
                        // 完成矩阵边框线的配置
                        sa.setBorder(subBorderButtom);
                        if (!subDataGrids.isEmpty() && curDesignRow != null) {
                            int curSubRowIndex = cell.getRowIndex();
                            AbstractPWGridRow finalSubDesignRow = null;
                            AbstractPWGridRow nextSubDesignRow = null;
                            // On the sub-grid's last design row, only non-detail rows supply their
                            // own bottom line. Otherwise the top line of the next sub-grid row, or
                            // of the row below a merged block, is used, with the column shifted by
                            // the main row's cell count.
                            if (curSubRowIndex + 1 == subDataGrids.get(0).getRowsCount()) {
                                // 子表格的最后一行
                                finalSubDesignRow = subDataGrids.get(0).getRow(curSubRowIndex);
                                Style finalCellStyle =
                                    finalSubDesignRow.getCell(i - curDesignRow.getCellCount())
                                        .getStyle();
                                if (!(finalSubDesignRow instanceof PWDetailRow)) {
                                    // 非明细行
                                    sa.setBorderLineStyle(Styles.Position.BOTTOM,
                                        finalCellStyle.getBorderLineStyle(Styles.Position.BOTTOM));
                                    sa.setBorderColor(Styles.Position.BOTTOM,
                                        finalCellStyle.getBorderColor(Styles.Position.BOTTOM));
                                }
                            } else {
                                nextSubDesignRow = subDataGrids.get(0).getRow(curSubRowIndex + 1);
                                if (mergeType == MergeType.Merged) {
                                    // 子表格单元格的合并行的矩阵单元是跨行的时候，对应的下行的单元格样式，应该要
                                    // 在后续的合并中处理
                                    MergeBlock mergeBlock = cell.getMergeBlock();
                                    int bottom = mergeBlock.getBottom();
                                    if (bottom + 1 < subDataGrids.get(0).getRowsCount()) {
                                        // 在原始设计时的子表格最后一行，再往下的合并行去下方的行
                                        nextSubDesignRow = subDataGrids.get(0).getRow(bottom + 1);
                                    }
                                }
                                Style nextCellStyle =
                                    nextSubDesignRow.getCell(i - curDesignRow.getCellCount())
                                        .getStyle();
                                sa.setBorderLineStyle(Styles.Position.BOTTOM,
                                    nextCellStyle.getBorderLineStyle(Styles.Position.TOP));
                                sa.setBorderColor(Styles.Position.BOTTOM,
                                    nextCellStyle.getBorderColor(Styles.Position.TOP));
                            }
                        }
                    } else if (!subRow) {// 设计时不带子表格下边框 或 下边框样式无效
                        // 需要处理下边框线样式 为 上边框样式
                        sa.setBorder(borderButtom);

                        // The column check keeps the index inside the design row when the output
                        // row has more cells than the design row.
                        if (finalDesignRow != null) {// 主表格的最后一行
                            // 原始表格少列，如果还是设计时的原始右结束列，会溢出，直接用当前列结束列就可以
                            if (i < (finalDesignRow.getCellCount())) {// 原始表格少于设计表格的列
                                Style finalCellStyle = finalDesignRow.getCell(i).getStyle();// 先要判断前提列是否越界。
                                if (!(finalDesignRow instanceof PWDetailRow)) {
                                    // 非明细行
                                    sa.setBorderLineStyle(Styles.Position.BOTTOM,
                                        finalCellStyle.getBorderLineStyle(Styles.Position.BOTTOM));
                                    sa.setBorderColor(Styles.Position.BOTTOM,
                                        finalCellStyle.getBorderColor(Styles.Position.BOTTOM));
                                }
                            }
                        } else if (nextDesignRow != null) {// 主表格右子表格跨页
                            if (i < (nextDesignRow.getCellCount())) {
                                // 完成下边框线的配置
                                AbstractPWGridRow styleDesignRow = nextDesignRow;
                                // A merged cell takes its bottom line from the row below the whole
                                // block, when that row exists.
                                if (mergeType == MergeType.Merged) {
                                    // 如果是一个合并行的单元格，则样式取下面一行的矩阵单元格样式
                                    MergeBlock mergeBlock = cell.getMergeBlock();
                                    int bottom = mergeBlock.getBottom();
                                    if (bottom + 1 < designRowCount) {
                                        // 在原始设计时的主表格最后一行。再往下的合并行去下方的行
                                        styleDesignRow = copy.getRow(bottom + 1);
                                    }
                                }
                                Style nextCellStyle = styleDesignRow.getCell(i).getStyle();
                                sa.setBorderLineStyle(Styles.Position.BOTTOM,
                                    nextCellStyle.getBorderLineStyle(Styles.Position.TOP));
                                sa.setBorderColor(Styles.Position.BOTTOM,
                                    nextCellStyle.getBorderColor(Styles.Position.TOP));
                            }
                        }

                    } else {// 子表格单元格
                        // The output row itself is a sub-grid row here, so cell indexes map to
                        // sub-grid columns directly.
                        if (subBorderButtom != null && !subDataGrids.isEmpty()) {
                            // 完成矩阵边框线的配置
                            sa.setBorder(subBorderButtom);

                            int curSubRowIndex = outputRow.getRowIndex();
                            AbstractPWGridRow finalSubDesignRow = null;
                            AbstractPWGridRow nextSubDesignRow = null;
                            if (curSubRowIndex + 1 == subDataGrids.get(0).getRowsCount()) {
                                // 子表格的最后一行
                                finalSubDesignRow = subDataGrids.get(0).getRow(curSubRowIndex);
                                Style finalCellStyle = finalSubDesignRow.getCell(i).getStyle();
                                if (!(finalSubDesignRow instanceof PWDetailRow)) {
                                    // 非明细行
                                    sa.setBorderLineStyle(Styles.Position.BOTTOM,
                                        finalCellStyle.getBorderLineStyle(Styles.Position.BOTTOM));
                                    sa.setBorderColor(Styles.Position.BOTTOM,
                                        finalCellStyle.getBorderColor(Styles.Position.BOTTOM));
                                }
                            } else {
                                nextSubDesignRow = subDataGrids.get(0).getRow(curSubRowIndex + 1);
                                if (mergeType == MergeType.Merged) {
                                    // 子表格单元格的合并行的矩阵单元是跨行的时候，对应的下行的单元格样式，应该要
                                    // 在后续的合并中处理
                                    MergeBlock mergeBlock = cell.getMergeBlock();
                                    int bottom = mergeBlock.getBottom();
                                    if (bottom + 1 < subDataGrids.get(0).getRowsCount()) {
                                        // 在原始设计时的子表格最后一行，再往下的合并行去下方的行
                                        nextSubDesignRow = subDataGrids.get(0).getRow(bottom + 1);
                                    }
                                }
                                Style nextCellStyle = nextSubDesignRow.getCell(i).getStyle();
                                sa.setBorderLineStyle(Styles.Position.BOTTOM,
                                    nextCellStyle.getBorderLineStyle(Styles.Position.TOP));
                                sa.setBorderColor(Styles.Position.BOTTOM,
                                    nextCellStyle.getBorderColor(Styles.Position.TOP));
                            }
                        }
                    }
                    // 更新单元格的最终样式
                    cell.setStyle(Styles.getStyle(sa));
                }
            }
        }
    }

    /**
     * 结束输出
     *
     * @param outputWidget
     */
    @Override
    public void endOutput(AbstractPrintWidget outputWidget) {
        // Only the runner's reference is released; the grid keeps its rectangle and state.
        AbstractPWGrid grid = (AbstractPWGrid)outputWidget;// grid继续保持
        grid.getRectangle();

        this.outputWidget = null;
    }

    /**
     * Shrinks the live grid's rectangle to the height used on this page, which is container height
     * minus top minus remaining space. Example: 1000, 120 and 300 give 580. The relative context
     * uses it to place the widgets that follow.
     */
    protected void recordPosition(AbstractPWGrid grid) {
        Rectangle rectangle = grid.getRectangle();
        int height = (int)(grid.getContext().getContainerHeight() - rectangle.getY() - grid
            .getContext().getMaxHeightToAdjust());
        // 此时的grid就是设计时的那个，所以必须要把剩余的高度保留下来，不然将无法跨页了
        rectangle.setRect(rectangle.getX(), rectangle.getY(), rectangle.getWidth(), height);
        // 把自己处理后的位置信息更新到相对上下文中去
        getRelativeContext().recordOutPutPosition(grid);
    }

    /**
     * 处理子表格的输出（向下或向右展开）
     */
    private void executeCalSubGrid(T outputGrid, AbstractPWGridRow row, GridDataVisitor visitor,
            AbstractPWGridRow outputRow, int maxHeightToAdjust, boolean remainContent) {
        // Only detail rows of data grids with sub-grids expand downward. A non-empty collection
        // for a "bottom" sub-grid runs the sub-grid runner and draws a separator under the parent
        // row. A null value, or an empty "bottom" collection, goes to SubGridUtils.dealBlankRow.
        // Right expansion is handled after this, whatever the row type.
        if (PWDetailRow.ROW_TYPE == row.getRowType() && outputGrid instanceof PWDataGrid
            && !CollectionUtils.isEmpty(((PWDataGrid)outputGrid).getSubDataGrids())) {
            PWDataGrid subDataGrid = ((PWDataGrid)outputGrid).getSubDataGrids().get(0);
            String subDataSource = subDataGrid.getDatasource();
            // 子表格的数据
            Field subGridValue = visitor.getFieldVal(subDataSource, null);
            if (subGridValue instanceof CollectionField
                && !CollectionUtils.isEmpty(((CollectionField)subGridValue).getValue())
                && "bottom".equals(subDataGrid.getSubGridDirection())) {
                // 子表格向下展开
                DataGridRunner runner = (DataGridRunner)subDataGrid.getRunner();
                // 这里仍然需要调一次开始执行的入口
                runner.beginOutput(subDataGrid);
                // The sub-grid's runner is started here on each call, because the sub-grid is
                // output once for every parent row.
                runner.execute(helper);

                // When the sub-grid is not wider than the parent, parent cells with no bottom line
                // get the grid's bottom border. The color comes from the next design row's top
                // line, or from this row's own bottom line if it is the last design row.
                if (!((VSubGridRunner)runner.runner).isSubGWGreaterThanParentGW(
                    (PWDataGrid)outputGrid, subDataGrid)) {
                    // 判断父子表格宽度关系设置分割线
                    int cellCount = outputRow.getCellCount();
                    for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                        AbstractPWGridCell cell = outputRow.getCell(cellIndex);
                        Style gridStyle = outputGrid.getStyle();
                        Border borderTop = gridStyle.getBorder(Styles.Position.BOTTOM);
                        Style style = cell.getStyle();
                        LineStyle borderLineStyle =
                            style.getBorderLineStyle(Styles.Position.BOTTOM);
                        Color borderColor = style.getBorderColor(Styles.Position.BOTTOM);
                        if (borderLineStyle == LineStyle.NULL_LINE) {
                            int rowIndex = outputRow.getRowIndex();
                            if (rowIndex + 1 < outputGrid.getRowsCount()) {
                                AbstractPWGridRow designRow = outputGrid.getRow(rowIndex + 1);
                                AbstractPWGridCell designCell = designRow.getCell(cellIndex);
                                borderColor =
                                    designCell.getStyle().getBorderColor(Styles.Position.TOP);
                            } else if (rowIndex + 1 == outputGrid.getRowsCount()) {
                                AbstractPWGridRow designRow = outputGrid.getRow(rowIndex);
                                AbstractPWGridCell designCell = designRow.getCell(cellIndex);
                                borderColor =
                                    designCell.getStyle().getBorderColor(Styles.Position.BOTTOM);
                            }
                            StyleAttributes sa = style.getNewAttribute();
                            sa.setBorder(borderTop);
                            sa.setBorderColor(Styles.Position.BOTTOM, borderColor);
                            cell.setStyle(Styles.getStyle(sa));
                        }
                    }
                }
                // Sub-grid rows are emitted only once the parent row is fully printed, so a split
                // parent row does not print its children twice.
                if (!row.isRemainContent()) {
                    // 执行子表的数据
                    ((VSubGridRunner)runner.runner).executeSubGrid((PWDataGrid)outputGrid, row,
                        maxHeightToAdjust, (CollectionField)subGridValue, outputRow);
                }
            } else if (subGridValue == null
                || (subGridValue instanceof CollectionField
                    && CollectionUtils.isEmpty(((CollectionField)subGridValue).getValue()) && "bottom"
                        .equals(subDataGrid.getSubGridDirection()))) {

                SubGridUtils.dealBlankRow((PWDataGrid)outputGrid, outputRow);
            }
        }
        // 处理子表格向右展开(不会和向下展开同时出现)
        if (outputGrid instanceof PWDataGrid
            && !CollectionUtils.isEmpty(((PWDataGrid)outputGrid).getSubDataGrids())
            && "right".equals(((PWDataGrid)outputGrid).getSubDataGrids()
                .get(0).getSubGridDirection())) {
            // 子表格向向右展开
            PWDataGrid subDataGrid = ((PWDataGrid)outputGrid).getSubDataGrids().get(0);
            String subDataSource = subDataGrid.getDatasource();
            // Title and statistic rows run the right-hand sub-grid with no data, and detail rows
            // run it with their collection. Other row types add nothing on the right.
            if (PWTitleRow.ROW_TYPE != row.getRowType()
                && PWStatRow.ROW_TYPE != row.getRowType()) {
                if (PWDetailRow.ROW_TYPE == row.getRowType()) {
                    // 子表格的数据
                    Field subGridValue = visitor.getFieldVal(subDataSource, null);
                    if (subGridValue instanceof CollectionField) {
                        DataGridRunner runner = (DataGridRunner)subDataGrid.getRunner();
                        // 这里仍然需要调一次开始执行的入口
                        runner.beginOutput(subDataGrid);
                        runner.execute(helper);
                        outputRow.setRemainContent(row.isRemainContent());
                        // A fresh detail row restarts the sub-grid's data index; a continuation
                        // keeps it so the remaining sub-rows follow on.
                        if (!remainContent) {
                            // 非行剩余时，子表复位
                            ((HSubGridRunner)runner.runner)
                                .resetDataIndex((CollectionField)subGridValue);
                        }
                        // 执行子表的数据
                        ((HSubGridRunner)runner.runner).executeSubGrid((PWDataGrid)outputGrid,
                            outputRow, (CollectionField)subGridValue);
                    }
                }
            } else {
                DataGridRunner runner = (DataGridRunner)subDataGrid.getRunner();
                // 这里仍然需要调一次开始执行的入口
                runner.beginOutput(subDataGrid);
                runner.execute(helper);
                // Statistic rows pass their split state on to the output row, as detail rows do.
                if (PWStatRow.ROW_TYPE == row.getRowType()) {
                    outputRow.setRemainContent(row.isRemainContent());
                }
                // 执行子表的数据
                ((HSubGridRunner)runner.runner)
                    .executeSubGrid((PWDataGrid)outputGrid, outputRow, null);
            }
        }
    }

    /**
     * 表格是否含有子表格
     *
     * @return
     */
    private boolean isHaveSubGrid(T outputGrid) {
        return outputGrid instanceof PWDataGrid
            && !CollectionUtils.isEmpty(((PWDataGrid)outputGrid).getSubDataGrids());
    }

    /**
     * Fills the value of each map entry in the formula data and has the formula service evaluate
     * the list. System entries get the detail row number or a system formula result, but nothing
     * on grids printed on every page. Entries on the grid's own data source are read through the
     * visitor for the current record, and other sources through their own data helper. The maps
     * are updated in place, so the cell's formula data holds the latest values after the call.
     */
    protected String getFormulaValue(List<Object> formulaData, AbstractPrintWidget outputGrid,
        AbstractPrintWidget outputCell, IWidgetExecuteHelper helper, GridDataVisitor visitor) {
        List<Object> newFormulaData = new ArrayList<Object>(10);
        // The grid must be a PWDataGrid; executeRow only calls this method for detail rows.
        String gridds = ((PWDataGrid)outputGrid).getDatasource();
        for (int i = 0; i < formulaData.size(); i++) {
            Object object = formulaData.get(i);
            if (object instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> field = (Map<String, Object>)object;
                newFormulaData.add(object);
                String ds = (String)field.get("dataSource");
                String bf = (String)field.get("bindField");
                if (StringUtil.equals(ds, "$DsKey=[System]")) {
                    if (outputGrid.getPrintAtPage() != PrintAtPage.All) {
                        // 行号特殊处理
                        if (StringUtil.equals(bf, "=getRowNumber()")) {
                            // Row numbers are stored as a TextField, while other system formulas
                            // store the TextField's value.
                            field.put("value", new TextField(String.valueOf(detailRowNumber)));

                        } else {// 非行号
                            // 获取要输出的文本

                            outputCell.setPageIndex(outputGrid.getPageIndex());
                            Object formulaResult = R1PrintEngine.runFormula(helper, outputCell, bf);
                            field.put("value",
                                (new TextField(formulaResult == null ? "" : formulaResult
                                    .toString())).getValue());
                        }
                    }
                } else {
                    CellValueField cellField = new CellValueField(bf);
                    Field<?> fieldValue = null;

                    if (StringUtil.equals(ds, gridds)) {
                        fieldValue = visitor.getFieldVal(ds, cellField);
                    } else {// 公式涉及到其他主数据源
                        fieldValue = getDataHelper(helper, ds).getFieldValue(ds, bf);
                    }
                    field.put("value", fieldValue);

                }
            } else {
                newFormulaData.add(object);

            }
        }
        IFormulaService formulaService = ExecuteContext.get().getServiceProxy().getFormulaService();
        return formulaService.parseExp(newFormulaData);
    }

    /**
     * Lets executeRow look up a field by data source key without knowing where the current record
     * comes from. The sub-grid lookup passes a null field and expects the sub-grid's collection
     * back.
     */
    @FunctionalInterface
    interface GridDataVisitor {
        Field getFieldVal(String dsKey, CellValueField field);
    }

}
