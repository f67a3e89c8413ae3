package kd.bos.print.core.execute.exporter.view;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.model.ui.component.PainterInfo;
import kd.bos.print.core.model.ui.view.StyleRender;

/**
 * 条码、二维码的视图：按码制编码后把黑色模块画成矩形(矢量，PDF 中不失真)。
 * 二维码等二维码制画成以区域短边为边长的正方形并居中；一维条码铺满宽度，需要时在条下写出文本。
 * 文本不能按码制编码时不画条码，只写文本。
 */
public class BarcodeViewPainter extends AbstractViewPainter {

    private static final Log log = LogFactory.getLog(BarcodeViewPainter.class);

    private final String text;
    private final BarcodeFormat format;
    private final boolean showText;
    private final Style style;

    public BarcodeViewPainter(float x, float y, float width, float height, String text, BarcodeFormat format,
            boolean showText, Style style) {
        super(x, y, width, height);
        this.text = text == null ? "" : text;
        this.format = format == null ? BarcodeFormat.CODE_128 : format;
        this.showText = showText;
        this.style = style;
    }

    @Override
    public void painting(Graphics2D g, PainterInfo painterInfo) {
        int w = Math.round(getWidth());
        int h = Math.round(getHeight());
        if (!text.isEmpty() && w > 0 && h > 0) {
            BitMatrix matrix = encode();
            if (matrix == null) {
                drawText(g, 0, h, w);
            } else if (is2D()) {
                int side = Math.min(w, h);
                drawMatrix(g, matrix, (w - side) / 2.0, (h - side) / 2.0, side, side);
            } else {
                int textHeight = 0;
                if (showText) {
                    textHeight = g.getFontMetrics(style == null || style.getFont() == null ? g.getFont() : style.getFont()).getHeight();
                    if (textHeight >= h) {
                        textHeight = 0;
                    }
                }
                drawMatrix(g, matrix, 0, 0, w, h - textHeight);
                if (textHeight > 0) {
                    drawText(g, h - textHeight, textHeight, w);
                }
            }
        }
        StyleRender.drawBorders(0, 0, w, h, style, g);
    }

    private boolean is2D() {
        return format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX
                || format == BarcodeFormat.AZTEC || format == BarcodeFormat.PDF_417
                || format == BarcodeFormat.MAXICODE;
    }

    /**
     * 按码制的自然大小编码(一维码高 1 行)；不能编码时为 null
     */
    private BitMatrix encode() {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, is2D() ? 1 : 0);
        try {
            return new MultiFormatWriter().encode(text, format, 1, 1, hints);
        } catch (WriterException | IllegalArgumentException e) {
            log.error("条码生成失败：" + text + "，码制 " + format, e);
            return null;
        }
    }

    /**
     * 把矩阵画进 (x, y, w, h)：每行中连续的黑色模块画成一个矩形
     */
    private static void drawMatrix(Graphics2D g, BitMatrix matrix, double x, double y, double w, double h) {
        int cols = matrix.getWidth();
        int rows = matrix.getHeight();
        if (cols <= 0 || rows <= 0 || w <= 0 || h <= 0) {
            return;
        }
        double moduleWidth = w / cols;
        double moduleHeight = h / rows;
        Color old = g.getColor();
        g.setColor(Color.BLACK);
        for (int row = 0; row < rows; row++) {
            int col = 0;
            while (col < cols) {
                if (!matrix.get(col, row)) {
                    col++;
                    continue;
                }
                int start = col;
                while (col < cols && matrix.get(col, row)) {
                    col++;
                }
                g.fill(new Rectangle2D.Double(x + start * moduleWidth, y + row * moduleHeight,
                        (col - start) * moduleWidth, moduleHeight));
            }
        }
        g.setColor(old);
    }

    /**
     * 在从 top 起高 areaHeight 的区域内写出文本，水平居中
     */
    private void drawText(Graphics2D g, int top, int areaHeight, int w) {
        Graphics2D tg = (Graphics2D) g.create();
        try {
            if (style != null && style.getFont() != null) {
                tg.setFont(style.getFont());
            }
            Color color = style == null ? null : style.getFontColor();
            tg.setColor(color == null ? Color.BLACK : color);
            FontMetrics metrics = tg.getFontMetrics();
            int textWidth = metrics.stringWidth(text);
            int baseline = top + Math.max((areaHeight - metrics.getHeight()) / 2, 0) + metrics.getAscent();
            tg.drawString(text, Math.max((w - textWidth) / 2, 0), baseline);
        } finally {
            tg.dispose();
        }
    }
}
