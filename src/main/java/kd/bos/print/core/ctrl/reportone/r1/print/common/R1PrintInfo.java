/*
 * Holds one template's paper settings as plain mutable fields in lom, starting as an A4 portrait
 * sheet with zero margins, no name and no background image. Callers read the sheet through
 * getPaperSize or the width and height accessors, and the usable area through
 * getPrintableAreaSize, which subtracts the four margins. The copy constructor gives a duplicate
 * that can be changed without touching the source.
 */
package kd.bos.print.core.ctrl.reportone.r1.print.common;

import java.awt.Dimension;
import java.io.Serializable;

/**
 * 模板的纸张设置：纸张大小、页边距、是否动态纸张(高度随内容)、背景图。
 * 长度单位均为 lom(0.1 毫米)，A4 为 2100 x 2970。
 */
public class R1PrintInfo implements Serializable {

    /**
     * A fixed id stops Java serialization from deriving one from the class shape, so adding a
     * method does not by itself change it.
     */
    private static final long serialVersionUID = 8054611946779934432L;

    public static final int A4_WIDTH = 2100;
    public static final int A4_HEIGHT = 2970;

    private String paperName;
    /**
     * Width and height start at A4 (2100 x 2970), so a new object describes an A4 sheet until
     * setPaperSize or the single setters change it.
     */
    private int paperWidth = A4_WIDTH;
    private int paperHeight = A4_HEIGHT;
    /**
     * 横向打印。
     */
    private boolean landscape;
    /**
     * Margins are in lom and default to 0; no setter checks them against the paper size, so
     * getPrintableAreaSize clamps instead.
     */
    private int marginTop;
    private int marginBottom;
    private int marginLeft;
    private int marginRight;
    /**
     * False by default, so the stored paper height is used as given.
     */
    private boolean dynamicPaper;
    private boolean showBgImage;
    private String bgImageUrl;

    /**
     * Leaves the A4 defaults in place.
     */
    public R1PrintInfo() {
    }

    /**
     * 复制一份，之后改动互不影响。
     */
    public R1PrintInfo(R1PrintInfo other) {
        // Every field is copied one by one; all of them are primitives or immutable strings, so
        // the two objects share nothing that can change.
        this.paperName = other.paperName;
        this.paperWidth = other.paperWidth;
        this.paperHeight = other.paperHeight;
        this.landscape = other.landscape;
        this.marginTop = other.marginTop;
        this.marginBottom = other.marginBottom;
        this.marginLeft = other.marginLeft;
        this.marginRight = other.marginRight;
        this.dynamicPaper = other.dynamicPaper;
        this.showBgImage = other.showBgImage;
        this.bgImageUrl = other.bgImageUrl;
    }

    public String getPaperName() {
        return paperName;
    }

    public void setPaperName(String paperName) {
        this.paperName = paperName;
    }

    /**
     * 纸张大小(lom)，返回新对象。
     */
    public Dimension getPaperSize() {
        return new Dimension(paperWidth, paperHeight);
    }

    public void setPaperSize(Dimension size) {
        // Takes both values straight from size, as passed; a null size throws
        // NullPointerException.
        this.paperWidth = size.width;
        this.paperHeight = size.height;
    }

    public int getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(int paperWidth) {
        this.paperWidth = paperWidth;
    }

    public int getPaperHeight() {
        return paperHeight;
    }

    public void setPaperHeight(int paperHeight) {
        this.paperHeight = paperHeight;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    /**
     * 纸张去掉四边页边距后的可打印区域(lom)，不小于 0。
     */
    public Dimension getPrintableAreaSize() {
        // Example: an A4 width of 2100 with left and right margins of 150 each leaves 1800;
        // margins wider than the paper give a negative value, which the return line turns into 0.
        int w = paperWidth - marginLeft - marginRight;
        int h = paperHeight - marginTop - marginBottom;
        return new Dimension(Math.max(w, 0), Math.max(h, 0));
    }

    /**
     * 动态纸张：纸张高度按每页实际内容确定。
     */
    public boolean isDynamicPaper() {
        return dynamicPaper;
    }

    public void setDynamicPaper(boolean dynamicPaper) {
        this.dynamicPaper = dynamicPaper;
    }

    public boolean isShowBgImage() {
        return showBgImage;
    }

    public void setShowBgImage(boolean showBgImage) {
        this.showBgImage = showBgImage;
    }

    public String getBgImageUrl() {
        return bgImageUrl;
    }

    public void setBgImageUrl(String bgImageUrl) {
        this.bgImageUrl = bgImageUrl;
    }
}
