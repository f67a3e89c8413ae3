/*
 * Turns a rich-text widget's HTML into a PDF at the widget's width and emits one output widget per
 * PDF page. The first part is the original widget; each later part is a copy one printed page
 * further on, placed at the header height. Every part carries the shared PDF stream, its page
 * number, the footer height and its distance to the body bottom, and is cached and ended in page
 * order. render lays the HTML out with HTMLWorker through a font factory backed by the print font
 * mapper, then counts pages by reading the finished PDF back.
 */
package kd.bos.print.core.model.widget.runner;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactoryImp;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.html.simpleparser.StyleSheet;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;
import kd.bos.print.core.ctrl.print.io.PrintFontMapper;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.model.widget.PWRichText;

/**
 * 富文本控件的执行器：把 HTML 按控件宽度排成 PDF，PDF 的每一页输出为一个富文本控件，
 * 由画板把该页复制到纸张上。
 * <p>
 * The first PDF page is as high as the widget, or as the room left below it on the page when that
 * is more; the following ones are as high as a page body below the header, one printed page each.
 * The painter anchors a PDF page by its bottom (footer height plus the distance from the widget's
 * bottom to the body bottom), so each output widget carries that distance for its PDF page. Sizes
 * are in lom; the PDF is in points.
 */
public class RichTextRunner extends AbstractRunner<PWRichText> {

    /**
     * Factor from PDF points (72 per inch) to lom, used to turn the height used on the last PDF
     * page back into lom.
     */
    private static final double LOM_PER_PT = StyleUtil.LOM_PER_INCH / 72.0;

    @Override
    public void execute(IWidgetExecuteHelper helper) {
        this.helper = helper;
        PWRichText richText = getOutputWidget();
        Field designValue = richText.getOutputValue();
        fireBeforeOutputWidget(richText);
        // 插件给出的输出值优先
        Field pluginValue = richText.getOutputValue();
        // A plugin value counts only when it is non-null and a different object from the design
        // value; its toString is taken as the HTML.
        String html = pluginValue != null && pluginValue != designValue ? pluginValue.toString() : getHtml(richText);
        if (richText.isHide() || StringUtils.isBlank(html)) {
            // 没有内容时不输出，只占设计的位置
            endOutput(richText);
            return;
        }
        Rectangle rectangle = richText.getRectangle();
        int containerHeight = richText.getContext().getContainerHeight();
        int headerHeight = getHeaderHeight();
        int footerHeight = getRelativeContext() == null ? 0 : getRelativeContext().getFooterHeight();
        // The first PDF page may use all the room below the widget: with container 2770, y 500 and
        // height 300 it is max(300, 2270) = 2270 high.
        int firstHeight = Math.max(rectangle.height, containerHeight - rectangle.y);
        // Later PDF pages fill a page body below the header, at least 1 lom; e.g. 2770 - 200 =
        // 2570.
        int nextHeight = Math.max(containerHeight - headerHeight, 1);
        // Outside the page canvas, or with no known container height, page one is only the design
        // height; content beyond it goes onto further PDF pages.
        if (!richText.isCanvasWidget() || containerHeight <= 0) {
            firstHeight = rectangle.height;
        }
        RenderResult result = render(html, rectangle.width, firstHeight, nextHeight);

        PWRichText part = richText;
        for (int pageNum = 1; pageNum <= result.pageCount; pageNum++) {
            int pageHeight = pageNum == 1 ? firstHeight : nextHeight;
            if (pageNum > 1) {
                // Each later PDF page becomes a copy of the original widget on the following
                // printed page, just below the header.
                part = richText.copy();
                part.setPageIndex(richText.getPageIndex() + pageNum - 1);
                part.getRectangle().y = headerHeight;
            }
            part.setHtmlPDFos(result.pdf);
            part.setPdfPageNum(pageNum);
            part.setFooterHeight(footerHeight);
            // Distance from the part's page bottom to the container bottom; e.g. container 2770, y
            // 500 and page height 2270 give 0.
            part.setBottom(containerHeight - (part.getRectangle().y + pageHeight));
            if (pageNum < result.pageCount) {
                part.getRectangle().height = pageHeight;
            } else {
                // The last part shrinks to what its PDF page actually used, but a single first
                // part never drops below its design height: using 120 of 2270 in a 300 high widget
                // keeps 300.
                int used = Math.min(result.lastPageUsed, pageHeight);
                part.getRectangle().height = pageNum == 1 ? Math.max(rectangle.height, used) : used;
            }
            cacheOutput(part);
            endOutput(part);
        }
    }

    /**
     * HTML：绑定字段的值，否则为控件设计的内容
     */
    protected String getHtml(PWRichText richText) {
        String ds = richText.getDatasource();
        if (StringUtils.isNotBlank(ds) && StringUtils.isNotBlank(richText.getBindField())) {
            Field value = getDataHelper(helper, ds).getFieldValue(ds, richText.getBindField());
            return value == null || value.getShowValue() == null ? null : value.toString();
        }
        return richText.getHtml();
    }

    /**
     * 把 HTML 排成 PDF：页宽为控件宽，首页高 firstHeight，其后各页高 nextHeight(lom)。
     */
    private RenderResult render(String html, int width, int firstHeight, int nextHeight) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        float widthPt = toPt(width);
        float firstPt = toPt(firstHeight);
        // Zero margins make the PDF page size equal the widget area.
        Document document = new Document(new com.lowagie.text.Rectangle(widthPt, firstPt), 0, 0, 0, 0);
        RenderResult result = new RenderResult();
        try {
            PdfWriter writer = PdfWriter.getInstance(document, os);
            document.open();
            // 首页已按首页大小开始，其后的新页用正文页大小
            document.setPageSize(new com.lowagie.text.Rectangle(widthPt, toPt(nextHeight)));
            HashMap<String, Object> providers = new HashMap<>();
            // HTMLWorker reads its font factory from the providers map under this key.
            providers.put("font_factory", new MappedFontFactory(PrintFontMapper.createInstance()));
            List<?> elements = HTMLWorker.parseToList(new StringReader(html), new StyleSheet(), providers);
            for (Object element : elements) {
                document.add((Element) element);
            }
            // Used height is measured from the last page's top down to the writer's current
            // position; if the content ended on page one, that top is firstPt.
            float pageTop = writer.getPageNumber() == 1 ? firstPt : toPt(nextHeight);
            float usedPt = pageTop - writer.getVerticalPosition(false);
            // Example: with a 300 pt page top and the writer at 180 pt, 120 pt are used, converted
            // to lom and rounded up.
            result.lastPageUsed = (int) Math.ceil(Math.max(usedPt, 0) * LOM_PER_PT);
            document.close();
        } catch (Exception e) {
            throw new KDBizException("富文本生成PDF异常：" + e.getMessage());
        }
        result.pdf = os;
        try {
            // The page count is read from the finished bytes, after close has flushed every page.
            PdfReader reader = new PdfReader(os.toByteArray());
            result.pageCount = reader.getNumberOfPages();
            reader.close();
        } catch (Exception e) {
            throw new KDBizException("富文本生成PDF异常：" + e.getMessage());
        }
        return result;
    }

    private static float toPt(int lom) {
        return (float) StyleUtil.lomToPt(lom);
    }

    private static final class RenderResult {
        private ByteArrayOutputStream pdf;
        private int pageCount;
        private int lastPageUsed;
    }

    /**
     * HTML 中的字体经打印字体映射取 PDF 字体，使中文可以输出。
     */
    private static final class MappedFontFactory extends FontFactoryImp {

        private final FontMapper fontMapper;

        MappedFontFactory(FontMapper fontMapper) {
            this.fontMapper = fontMapper;
        }

        @Override
        public Font getFont(String fontname, String encoding, boolean embedded, float size, int style, Color color,
                boolean cached) {
            // Only the first name of a comma-separated font list is used, trimmed.
            String name = fontname == null ? null : fontname.split(",")[0].trim();
            int awtStyle = java.awt.Font.PLAIN;
            // An UNDEFINED style gives a plain AWT font and a NORMAL PDF font; otherwise the bold
            // and italic bits carry over to the AWT style.
            if (style != Font.UNDEFINED) {
                if ((style & Font.BOLD) != 0) {
                    awtStyle |= java.awt.Font.BOLD;
                }
                if ((style & Font.ITALIC) != 0) {
                    awtStyle |= java.awt.Font.ITALIC;
                }
            }
            // A non-positive size falls back to 10 pt; the AWT font takes the size rounded to an
            // int, while the PDF font keeps the float size.
            float fontSize = size <= 0 ? 10f : size;
            // A blank name falls back to AWT's SERIF logical font before mapping.
            BaseFont baseFont = fontMapper.awtToPdf(new java.awt.Font(StringUtils.isBlank(name) ? java.awt.Font.SERIF
                    : name, awtStyle, Math.round(fontSize)));
            return new Font(baseFont, fontSize, style == Font.UNDEFINED ? Font.NORMAL : style, color);
        }
    }
}
