/*
 * Immutable pair of display text and a flag that says whether a format was actually applied; a
 * null text is stored as an empty string, so getText() and toString() never return null.
 */
package kd.bos.print.core.ctrl.common.digitalstyle;

/**
 * 格式化的结果：显示文本，以及是否真的按格式转换过(值与格式不匹配时为原文本)。
 */
public class FormatResult {

    private final String text;

    private final boolean formatted;

    public FormatResult(String text, boolean formatted) {
        this.text = text == null ? "" : text;
        this.formatted = formatted;
    }

    public String getText() {
        return text;
    }

    /**
     * 值已按格式转换；false 表示 getText() 是原值的文本。
     */
    public boolean isFormatted() {
        return formatted;
    }

    @Override
    public String toString() {
        return text;
    }
}
