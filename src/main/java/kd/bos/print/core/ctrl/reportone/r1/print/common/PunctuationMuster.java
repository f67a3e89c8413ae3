package kd.bos.print.core.ctrl.reportone.r1.print.common;

import java.awt.FontMetrics;

/**
 * 折行时的标点避头尾：收尾标点(如"，。）")不放在行首，开头标点(如"（《“")不放在行尾；
 * 连续的英文字母或数字不从中间断开(整行都是一个词时除外)。
 */
public final class PunctuationMuster {

    /**
     * 不能出现在行首的字符。
     */
    private static final String NOT_AT_LINE_START = "，。、；：？！）》」』】〕〉”’…—～·,.;:?!)]}%'\"";

    /**
     * 不能出现在行尾的字符。
     */
    private static final String NOT_AT_LINE_END = "（《「『【〔〈“‘([{$￥";

    private PunctuationMuster() {
    }

    /**
     * 文本从 lineBegin 起排到第 i 个字符时超宽，返回本行应断开的位置(下一行的第一个字符)。
     * 结果在 (lineBegin, i] 之间，每行至少留一个字符。
     *
     * @param i 超出行宽的字符位置
     * @param lineBegin 本行第一个字符的位置
     * @param text 全部文本
     * @param metrics 字体度量
     * @param wordSpace 字距，像素
     * @param width 行宽，像素
     */
    public static int cutIndex(int i, int lineBegin, String text, FontMetrics metrics, int wordSpace, int width) {
        if (text == null || i <= lineBegin + 1 || i >= text.length()) {
            return i;
        }
        int cut = i;
        // 英文单词不从中间断开：退到本行最后一个非字母数字字符之后
        if (isWordChar(text.charAt(cut)) && isWordChar(text.charAt(cut - 1))) {
            int k = cut - 1;
            while (k > lineBegin && isWordChar(text.charAt(k - 1))) {
                k--;
            }
            if (k > lineBegin) {
                cut = k;
            }
        }
        // 行首避让：下一行不能以收尾标点开头，把前一个字符一起带到下一行
        while (cut > lineBegin + 1 && NOT_AT_LINE_START.indexOf(text.charAt(cut)) >= 0) {
            cut--;
        }
        // 行尾避让：本行不能以开头标点结束
        while (cut > lineBegin + 1 && NOT_AT_LINE_END.indexOf(text.charAt(cut - 1)) >= 0) {
            cut--;
        }
        return cut;
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }
}
