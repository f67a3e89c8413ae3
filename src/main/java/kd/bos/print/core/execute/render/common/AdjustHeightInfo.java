/*
 * Holds the result of wrapping text into lines and cutting it at the available height: the part
 * printed now, the leftover part and the height used. The constructor fixes the height and both
 * text parts; the text height, the cut flags and the cut position are set afterwards through
 * setters.
 */
package kd.bos.print.core.execute.render.common;

/**
 * 文本自动换行、按高度截断的结果
 */
public class AdjustHeightInfo {

    /**
     * 占用高度
     */
    private int usedHeight;

    /**
     * 本次输出的文本，各行以 "\n" 分隔
     */
    private String text;

    /**
     * 放不下、留待续打的文本；未截断时为null
     */
    private String remainText;

    /**
     * Set separately from usedHeight and stays 0 until setTextHeight is called.
     */
    private int textHeight;

    /**
     * 文本是否被截断
     */
    private boolean cutOff;

    /**
     * 截断位置(原文本中的下标)
     */
    private int cutPosition;

    /**
     * 一行也放不下，整段文本留待续打
     */
    private boolean throwAwayField;

    /**
     * remainText may be null when nothing was cut; cutOff and throwAwayField start false and
     * cutPosition starts at 0 until they are set.
     */
    public AdjustHeightInfo(int usedHeight, String text, String remainText) {
        this.usedHeight = usedHeight;
        this.text = text;
        this.remainText = remainText;
    }

    public int getUsedHeight() {
        return usedHeight;
    }

    public void setUsedHeight(int usedHeight) {
        this.usedHeight = usedHeight;
    }

    public String getText() {
        return text;
    }

    public String getRemainText() {
        return remainText;
    }

    public int getTextHeight() {
        return textHeight;
    }

    public void setTextHeight(int textHeight) {
        this.textHeight = textHeight;
    }

    public boolean isCutOff() {
        return cutOff;
    }

    public void setCutOff(boolean cutOff) {
        this.cutOff = cutOff;
    }

    public int getCutPosition() {
        return cutPosition;
    }

    public void setCutPosition(int cutPosition) {
        this.cutPosition = cutPosition;
    }

    public boolean isThrowAwayField() {
        return throwAwayField;
    }

    public void setThrowAwayField(boolean throwAwayField) {
        this.throwAwayField = throwAwayField;
    }
}
