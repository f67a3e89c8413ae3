/*
 * Copies a rich text widget's pre-rendered PDF page onto the output PDF, then draws the widget's
 * borders. The PDF content goes straight to the writer's direct content at a position computed
 * from the paper margins. Only the border is drawn through the Graphics passed to paint.
 */
package kd.bos.print.core.execute.render.painter.pwpainer;

import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kd.bos.exception.KDBizException;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.execute.render.painter.BasePWPainter;
import kd.bos.print.core.model.ui.view.StyleRender;
import kd.bos.print.core.model.widget.PWRichText;

public class RichTextPainter extends BasePWPainter<PWRichText> {

    @Override
    public void paint(Graphics g) {
        PWRichText pwRichText = getPaintObj();
        //将生成的pdf浮文本内容copy过来
        try {
            // An IOException from reading the widget's PDF bytes becomes a KDBizException;
            // failures after the reader is built are already wrapped inside paintSelf.
            paintSelf(pwRichText);
        } catch (IOException ex) {
            throw new KDBizException("PdfReader创建异常");
        }
        paintBorder(g, pwRichText);
    }


    private void paintSelf(
            PWRichText pwRichText) throws IOException {

        PdfTemplate pdftemplate = context.getPdftemplate();
        PdfWriter pdfWriter = pdftemplate.getPdfWriter();
        // The widget's stream must be a ByteArrayOutputStream holding a complete PDF, and the page
        // imported from it is the one given by getPdfPageNum.
        ByteArrayOutputStream os = (ByteArrayOutputStream)pwRichText.getHtmlPDFos();
        PdfReader reader = new PdfReader(os.toByteArray());
        try {
            PdfContentByte cb = pdfWriter.getDirectContent();
            Integer left = getPaperInfo().getR1PrintInfo().getMarginLeft();
            Integer x = pwRichText.getRectangle().x;
            // The widget's x is measured inside the left margin, so the margin is added; a margin
            // of 100 and x of 50 give 150 lom before conversion to points.
            Integer starX = left + x;
            PdfImportedPage page = pdfWriter.getImportedPage(reader, pwRichText.getPdfPageNum());
            Integer footerAndBottom = getPaperInfo().getR1PrintInfo().getMarginBottom()
                    + pwRichText.getFooterHeight() + pwRichText.getBottom();
            // PDF coordinates start at the paper's bottom-left, so y is the bottom margin plus footer
            // height plus bottom, not the widget's top. Both offsets are converted from lom units
            // to points.
            cb.addTemplate(page, (float) StyleUtil.lomToPt(starX), (float) StyleUtil.lomToPt(footerAndBottom));
        } catch (Exception ex) {
            throw new KDBizException("富文本打印异常");
        } finally {
            // Closing in finally releases the reader whether the import succeeds or throws.
            reader.close();
        }
    }

    private void paintBorder(Graphics g, PWRichText pwRichText) {
        Style style = pwRichText.getStyle();
        //没有左边框返回
        if (style.getBorder(Styles.Position.LEFT).isNull()) {
            return;
        }
        Rectangle rectangle = pwRichText.getRectangle();
        StyleRender.drawBorders(lomToPixel(rectangle.x), lomToPixel(rectangle.y), lomToPixel(rectangle.width),
                lomToPixel(rectangle.height), style, g);
    }
}
