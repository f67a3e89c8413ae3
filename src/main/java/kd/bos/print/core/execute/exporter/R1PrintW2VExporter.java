/*
 * Builds a painter tree from an output widget tree. translate converts each widget's lom rectangle
 * to pixels through StyleUtil.lomToPixel and picks a painter by type. Pages and bands recurse
 * through addChildren, and grids recurse through translateCell, which can hold further child
 * widgets. Positions are never made absolute here: each painter keeps coordinates relative to its
 * parent.
 */
package kd.bos.print.core.execute.exporter;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.ctrl.kdf.util.render.r1print.DivideModel;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;
import kd.bos.print.core.ctrl.reportone.r1.print.common.ImageUtil;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.data.field.MapField;
import kd.bos.print.core.execute.exporter.view.BarcodeViewPainter;
import kd.bos.print.core.execute.exporter.view.ContainerViewPainter;
import kd.bos.print.core.execute.exporter.view.DivideTextViewPainter;
import kd.bos.print.core.execute.exporter.view.EmptyViewPainter;
import kd.bos.print.core.execute.exporter.view.ImageViewPainter;
import kd.bos.print.core.model.ui.component.IPainter;
import kd.bos.print.core.model.ui.view.LabelCellViewPainter;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.AbstractPrintWidgetText;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidgetContainer;
import kd.bos.print.core.model.widget.PWCurrency;
import kd.bos.print.core.model.widget.PWPicture;
import kd.bos.print.core.model.widget.PWRichText;
import kd.bos.print.core.model.widget.StyleAccess;
import kd.bos.print.core.model.widget.barcode.PWBarcode;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridColumn;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;

/**
 * 输出控件(widget)转视图画板(view)：控件的 lom 坐标换成像素，位置相对于控件所在的容器
 * (页面正文、页眉页脚或单元格)。
 * <p>
 * Text becomes a label cell, currency and divided text a row of character cells, pictures and
 * barcodes are drawn as images and vector modules, containers (page, header/footer) hold their
 * children's views, and a grid lays its output rows out from its top-left corner by row heights and
 * column widths, each cell with its own child widgets. Hidden or non-printable widgets give an empty
 * view.
 */
public class R1PrintW2VExporter {

    /**
     * 控件转视图画板，不会为 null
     */
    public IPainter translate(AbstractPrintWidget widget) {
        // Keeps the never-null contract, so addChildren can add the result without checking it.
        if (widget == null) {
            return new EmptyViewPainter(0, 0, 0, 0);
        }
        // A widget with no rectangle is placed at 0,0 with zero size.
        Rectangle r = widget.getRectangle() == null ? new Rectangle() : widget.getRectangle();
        float x = px(r.x);
        float y = px(r.y);
        float w = px(r.width);
        float h = px(r.height);
        // Hidden or non-printable widgets still yield a painter carrying their bounds, rather than
        // being dropped.
        if (widget.isHide() || !widget.isPrintable()) {
            return new EmptyViewPainter(x, y, w, h);
        }
        // The first matching check wins, so a widget that fits several of these types takes the
        // earliest branch.
        if (widget instanceof AbstractPWGrid) {
            return translateGrid((AbstractPWGrid<?>) widget, x, y, w, h);
        }
        if (widget instanceof PWBarcode) {
            return translateBarcode((PWBarcode) widget, x, y, w, h);
        }
        if (widget instanceof PWPicture) {
            return translatePicture((PWPicture) widget, x, y, w, h);
        }
        if (widget instanceof PWRichText) {
            return translateRichText((PWRichText) widget, x, y, w, h);
        }
        if (widget instanceof AbstractPrintWidgetText) {
            return translateText((AbstractPrintWidgetText) widget, x, y, w, h);
        }
        if (widget instanceof IPrintWidgetContainer) {
            return translateContainer((IPrintWidgetContainer) widget, x, y, w, h);
        }
        return new EmptyViewPainter(x, y, w, h);
    }

    /**
     * 页面、页眉页脚：子控件的视图放在容器中
     */
    private IPainter translateContainer(IPrintWidgetContainer container, float x, float y, float w, float h) {
        ContainerViewPainter painter = new ContainerViewPainter(x, y, w, h);
        addChildren(painter, container.getChildren());
        return painter;
    }

    /**
     * 子控件依次转成视图加入容器画板
     */
    @SuppressWarnings("rawtypes")
    public void addChildren(ContainerViewPainter painter, List children) {
        if (children == null) {
            return;
        }
        // Children that are not AbstractPrintWidget are skipped; the rest are added in list order.
        for (Object child : children) {
            if (child instanceof AbstractPrintWidget) {
                painter.addPainter(translate((AbstractPrintWidget) child));
            }
        }
    }

    private IPainter translateText(AbstractPrintWidgetText widget, float x, float y, float w, float h) {
        Style style = StyleAccess.getStyle(widget);
        String text = getText(widget);
        DivideModel divideModel = widget.getDivideModel();
        // Dividing needs both the model flag and a positive character count.
        boolean divide = divideModel.isDivide() && widget.getDivideCharNums() > 0;
        // Currency is always drawn as divided cells, even when the divide flag is off. Its divide
        // line shows if either the widget or the divide model asks for it.
        if (widget instanceof PWCurrency) {
            PWCurrency currency = (PWCurrency) widget;
            return new DivideTextViewPainter(x, y, w, h, text, style, widget.getDivideCharNums(),
                    currency.isShowDivideLine() || divideModel.isShowDivideLine(), divideModel.getDivideLineStyle(),
                    divideModel.getDivideLineColor());
        }
        if (divide) {
            return new DivideTextViewPainter(x, y, w, h, text, style, widget.getDivideCharNums(),
                    divideModel.isShowDivideLine(), divideModel.getDivideLineStyle(), divideModel.getDivideLineColor());
        }
        return new LabelCellViewPainter(x, y, w, h, text, style);
    }

    /**
     * 输出文本；没有时为输出值的文本
     */
    private static String getText(AbstractPrintWidgetText widget) {
        // The formatted output text wins; failing that, the output value's toString; with neither,
        // an empty string.
        String text = widget.getOutputText();
        if (text == null) {
            Field value = widget.getOutputValue();
            text = value == null ? "" : value.toString();
        }
        return text;
    }

    private IPainter translatePicture(PWPicture picture, float x, float y, float w, float h) {
        Image image = null;
        Field value = picture.getOutputValue();
        if (value instanceof ImageField) {
            ImageField imageField = (ImageField) value;
            byte[] imageByte = imageField.getImageByte();
            // Bytes already held by the field are used first; only when there are none is the
            // field's value fetched as a URL.
            if (imageByte == null && StringUtils.isNotBlank(imageField.getValue())) {
                imageByte = ImageUtil.getImageByUrl(imageField.getValue());
            }
            image = ImageUtil.makeImage(imageByte);
        }
        // The flag is true only for SCALE_NONE, so the painter decides scaling from this boolean
        // alone.
        return new ImageViewPainter(x, y, w, h, image, picture.getScaleType() == PWPicture.SCALE_NONE,
                StyleAccess.getStyle(picture));
    }

    @SuppressWarnings("rawtypes")
    private IPainter translateBarcode(PWBarcode barcode, float x, float y, float w, float h) {
        String text = null;
        String type = barcode.getBarcodeType();
        Field value = barcode.getOutputValue();
        // A map value carries the text under "barcode" and may override the widget's type under
        // "barcodeType". Any other non-null value is encoded as its own toString.
        if (value instanceof MapField && value.getValue() instanceof Map) {
            Map config = (Map) value.getValue();
            Object code = config.get("barcode");
            text = code == null ? null : code.toString();
            Object codeType = config.get("barcodeType");
            if (codeType != null) {
                type = codeType.toString();
            }
        } else if (value != null) {
            text = value.toString();
        }
        // The type name is trimmed, upper-cased and looked up in ZXing's BarcodeFormat, so
        // "qr_code" gives QR_CODE. A blank or unknown name falls back to CODE_128.
        BarcodeFormat format = BarcodeFormat.CODE_128;
        if (StringUtils.isNotBlank(type)) {
            try {
                format = BarcodeFormat.valueOf(type.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                format = BarcodeFormat.CODE_128;
            }
        }
        return new BarcodeViewPainter(x, y, w, h, text, format, barcode.isShowText(), StyleAccess.getStyle(barcode));
    }

    /**
     * 富文本在视图中只输出其文字(去掉标签)
     */
    private IPainter translateRichText(PWRichText richText, float x, float y, float w, float h) {
        String html = richText.getHtml();
        // When the widget has no HTML of its own, its output value's text is used in its place.
        if (StringUtils.isBlank(html) && richText.getOutputValue() != null) {
            html = richText.getOutputValue().toString();
        }
        return new LabelCellViewPainter(x, y, w, h, htmlToText(html), StyleAccess.getStyle(richText));
    }

    private static String htmlToText(String html) {
        if (html == null) {
            return "";
        }
        // Line breaks and closing block tags become newlines before the remaining tags are
        // stripped. Entities are decoded with &amp; last, so "&amp;lt;" ends as "&lt;". Trace:
        // "<p>a&amp;b</p><br/>c" becomes "<p>a&amp;b\n\nc", then "a&amp;b\n\nc", then "a&b\n\nc".
        String text = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|li|tr|h[1-6])>", "\n")
                .replaceAll("<[^>]*>", "");
        text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&");
        return text.trim();
    }

    /**
     * 表格：输出行自上而下，单元格按列宽自左而右。合并单元格的矩形已是合并后的大小，被合并的单元格为 null；
     * 子表格产生的行按子表格的列排。
     */
    private IPainter translateGrid(AbstractPWGrid<?> grid, float x, float y, float w, float h) {
        ContainerViewPainter painter = new ContainerViewPainter(x, y, w, h);
        // Output columns are used when the grid has any; otherwise the design columns.
        List<AbstractPWGridColumn> columns = grid.getOutputColumns().isEmpty() ? grid.getColumns()
                : grid.getOutputColumns();
        List<AbstractPWGridColumn> subColumns = null;
        // Only the first sub grid's columns are used, for every sub row.
        if (grid instanceof PWDataGrid && !((PWDataGrid) grid).getSubDataGrids().isEmpty()) {
            subColumns = ((PWDataGrid) grid).getSubDataGrids().get(0).getColumns();
        }
        // rowY and cellX stay in lom relative to the grid's top-left corner; translateCell
        // converts them to pixels.
        int rowY = 0;
        for (AbstractPWGridRow row : grid.getOutputRows()) {
            if (row == null) {
                continue;
            }
            List<AbstractPWGridColumn> rowColumns = row.isSubRow() && subColumns != null ? subColumns : columns;
            // A non-printable row draws nothing but still advances rowY below. With heights 20, 30
            // (not printable) and 25, the third row starts at y=50.
            if (row.isPrintable()) {
                int cellX = 0;
                for (int j = 0; j < row.getCellCount(); j++) {
                    AbstractPWGridCell cell = row.getCell(j);
                    int columnWidth = columnWidth(rowColumns, j, cell);
                    // A null (merged-away) or hidden cell still advances cellX by its column
                    // width, so the cells after it stay in their own columns.
                    if (cell != null && cell.isPrintable() && !cell.isHide()) {
                        painter.addPainter(translateCell(cell, cellX, rowY, columnWidth, row.getHeight()));
                    }
                    cellX += columnWidth;
                }
            }
            rowY += row.getHeight();
        }
        return painter;
    }

    private static int columnWidth(List<AbstractPWGridColumn> columns, int index, AbstractPWGridCell cell) {
        // The width comes from the column list; past its end, or for a null column, from the
        // cell's own rectangle; 0 when there is neither.
        if (index < columns.size() && columns.get(index) != null) {
            return columns.get(index).getWidth();
        }
        return cell == null || cell.getRectangle() == null ? 0 : cell.getRectangle().width;
    }

    /**
     * 单元格(lom 位置相对表格)：文本，及放在单元格中的子控件
     */
    private IPainter translateCell(AbstractPWGridCell cell, int xLom, int yLom, int columnWidth, int rowHeight) {
        Rectangle r = cell.getRectangle();
        // A positive cell rectangle wins, which gives merged cells their merged size; otherwise
        // the column width and row height are used.
        int widthLom = r != null && r.width > 0 ? r.width : columnWidth;
        int heightLom = r != null && r.height > 0 ? r.height : rowHeight;
        float x = px(xLom);
        float y = px(yLom);
        float w = px(widthLom);
        float h = px(heightLom);
        IPainter textPainter = translateText(cell, x, y, w, h);
        List<IPrintWidget> children = cell.getChildren();
        if (children == null || children.isEmpty()) {
            return textPainter;
        }
        // A zero-size wrapper holds the text first and then a child area at the cell's pixel
        // position. Child widget coordinates are therefore relative to the cell, and the children
        // are added after the text.
        ContainerViewPainter container = new ContainerViewPainter(0, 0, 0, 0);
        container.addPainter(textPainter);
        ContainerViewPainter childArea = new ContainerViewPainter(x, y, w, h);
        addChildren(childArea, children);
        container.addPainter(childArea);
        return container;
    }

    /**
     * All lom-to-pixel conversion in the exporter goes through StyleUtil, so rectangles and grid
     * offsets share one scale.
     */
    private static float px(int lom) {
        return StyleUtil.lomToPixel(lom);
    }
}
