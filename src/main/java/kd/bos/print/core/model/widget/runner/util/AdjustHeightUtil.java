/*
 * Converts a text box's width and heights from lom to pixels, has AdjustHeightRenderUtil measure
 * the styled text in that space, and turns the result back into an AdjustInfo in lom. adjustHeight
 * lets the box grow from the design height up to a limit, while getAdjustInfo keeps it within one
 * fixed height. Both feed a minimum and a maximum into the same private calculation. When the
 * measurement reports a cut, the text is split at the cut position into the used part and the
 * remainder. The instance has no fields, so the single shared instance carries nothing between
 * calls.
 */
package kd.bos.print.core.model.widget.runner.util;

import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;
import kd.bos.print.core.execute.render.common.AdjustHeightInfo;
import kd.bos.print.core.execute.render.common.AdjustHeightRenderUtil;

/**
 * 文本自适应高度：按宽度折行，求所需高度，放不下时按字符截断，余下的文本留到下一页。
 * <p>
 * Sizes are in lom like the widget rectangles; the text is measured in pixels, as it is painted.
 * The used text is always a leading part of the given text (no line breaks are added), so it can
 * be compared with and joined to other text.
 */
public class AdjustHeightUtil {

    private static final AdjustHeightUtil INSTANCE = new AdjustHeightUtil();

    private AdjustHeightUtil() {
    }

    public static AdjustHeightUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 文本可从设计高度 height 向下长高，至多长到 maxHeightToAdjust：所用高度不小于 height；
     * 超过 maxHeightToAdjust 的部分截下，作为剩余文本。
     */
    public AdjustInfo adjustHeight(String text, Style style, int width, int height, int maxHeightToAdjust) {
        // A limit of zero or below means no growth: maxHeight falls back to the design height. For
        // example, height 50 with limit 0 gives the range 50..50, and with limit 120 gives
        // 50..120.
        int maxHeight = maxHeightToAdjust > 0 ? maxHeightToAdjust : height;
        // A limit below the design height pulls the minimum down so it never exceeds the maximum;
        // height 80 with limit 60 gives the range 60..60.
        int minHeight = Math.min(height, maxHeight);
        return calculate(text, style, width, minHeight, maxHeight);
    }

    /**
     * 文本只放在 height 高(不超过 maxHeightToAdjust)的区域内，不长高；放不下的部分为剩余文本。
     */
    public AdjustInfo getAdjustInfo(String text, Style style, int width, int height, int maxHeightToAdjust) {
        // Minimum and maximum are the same value, so the box never grows. Height 80 with limit 60
        // gives 60, and height 80 with limit 0 gives 80.
        int limit = maxHeightToAdjust > 0 ? Math.min(height, maxHeightToAdjust) : height;
        return calculate(text, style, width, limit, limit);
    }

    private AdjustInfo calculate(String text, Style style, int width, int minHeight, int maxHeight) {
        // Empty or unstyled text is not measured: the result has used text "" for null, no
        // remainder, and minHeight for both heights.
        if (text == null || text.isEmpty() || style == null) {
            return new AdjustInfo(text == null ? "" : text, null, minHeight, minHeight);
        }
        int minPixel = StyleUtil.lomToPixel(minHeight);
        AdjustHeightInfo info = AdjustHeightRenderUtil.adjustHeight(text, style, minPixel,
                StyleUtil.lomToPixel(maxHeight), StyleUtil.lomToPixel(width));
        String usedText = text;
        String remainText = null;
        if (info.isCutOff()) {
            // Clamping the cut position into 0..length keeps substring from throwing; a cut at 12
            // on 10 characters keeps all of them and leaves "" as the remainder.
            int cut = Math.max(0, Math.min(info.getCutPosition(), text.length()));
            usedText = text.substring(0, cut);
            remainText = text.substring(cut);
        }
        // A measured height at or below the minimum in pixels yields minHeight itself rather than
        // a converted value; above it, the pixels go back to lom, still not below minHeight.
        int usedHeight = info.getUsedHeight() <= minPixel ? minHeight
                : Math.max(StyleUtil.pixelToLom(info.getUsedHeight()), minHeight);
        if (remainText != null) {
            // 截断时已用满可调整的高度
            usedHeight = maxHeight;
        }
        // Caps the height at maxHeight; the inner max keeps the cap from falling below minHeight.
        usedHeight = Math.min(usedHeight, Math.max(maxHeight, minHeight));
        // textHeight is the measured text height converted to lom, untouched by the clamps applied
        // to usedHeight.
        return new AdjustInfo(usedText, remainText, StyleUtil.pixelToLom(info.getTextHeight()), usedHeight);
    }

    /**
     * 自适应高度的结果
     */
    public static class AdjustInfo {

        /**
         * 本次输出的文本
         */
        private final String usedText;

        /**
         * 放不下的文本；全部放下时为null
         */
        private final String remainText;

        /**
         * 文本内容的高度(不含边距)
         */
        private final int textHeight;

        /**
         * 输出所占的高度(含边距、边框)
         */
        private final int usedHeight;

        public AdjustInfo(String usedText, String remainText, int textHeight, int usedHeight) {
            this.usedText = usedText;
            this.remainText = remainText;
            this.textHeight = textHeight;
            this.usedHeight = usedHeight;
        }

        public String getUsedText() {
            return usedText;
        }

        public String getRemainText() {
            return remainText;
        }

        public int getTextHeight() {
            return textHeight;
        }

        public int getUsedHeight() {
            return usedHeight;
        }
    }
}
