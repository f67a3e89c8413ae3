/*
 * Page-level settings of a print template, held as a Control subtype: size, paper type and
 * orientation strings, four margins, a background image resource id, and flags for the background,
 * dynamic paper, splice printing and watermark. Every member is a plain get/set pair with no
 * validation and no unit conversion. Sizes and margins are kept as Number, so whatever numeric
 * subclass is set comes back unchanged, and null means the value was never set.
 */
package kd.bos.print.api.metedata.control;

// 纸张对象
public class Paper extends Control {

    /**
     * Null until set; nothing here checks that the margins fit inside the width and height.
     */
    private Number width;// 宽度
    private Number height;// 高度
    private String paperType;// 纸张类型(A3、B4 等)
    private String paperDirection;// 纸张方向(纵向、横向)
    private Number marginTop;// 上边距
    private Number marginBottom;// 下边距
    private Number marginLeft;// 左边距
    private Number marginRight;// 右边距
    private String bgImgRcId;// 纸张背景图片资源 ID
    /**
     * Defaults to false and is stored apart from bgImgRcId, so having a resource id does not by
     * itself turn the background on.
     */
    private boolean showBgImage;// 显示背景图
    /**
     * Like splicePrint, this defaults to false and is not checked against the width, height or
     * paperType values.
     */
    private boolean dynamicPaper;// 动态纸张
    private boolean splicePrint;// 拼版打印
    /**
     * Unlike the other flags, this starts as true, so a newly built Paper shows the watermark
     * until setShowWaterMark(false) is called.
     */
    private boolean showWaterMark=true;//显示水印

    public Number getWidth() {
    	
        return width;
    }

    public void setWidth(Number width) {
        this.width = width;
    }

    public Number getHeight() {
        return height;
    }

    public void setHeight(Number height) {
        this.height = height;
    }

    public String getPaperType() {
        return paperType;
    }

    public void setPaperType(String paperType) {
        this.paperType = paperType;
    }

    public String getPaperDirection() {
        return paperDirection;
    }

    public void setPaperDirection(String paperDirection) {
        this.paperDirection = paperDirection;
    }

    public Number getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(Number marginTop) {
        this.marginTop = marginTop;
    }

    public Number getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(Number marginBottom) {
        this.marginBottom = marginBottom;
    }

    public Number getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(Number marginLeft) {
        this.marginLeft = marginLeft;
    }

    public Number getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(Number marginRight) {
        this.marginRight = marginRight;
    }

    public boolean isShowBgImage() {
        return showBgImage;
    }

    public void setShowBgImage(boolean showBgImage) {
        this.showBgImage = showBgImage;
    }

    public String getBgImgRcId() {
        return bgImgRcId;
    }

    public void setBgImgRcId(String bgImgRcId) {
        this.bgImgRcId = bgImgRcId;
    }

    public boolean isDynamicPaper() {
        return dynamicPaper;
    }

    public void setDynamicPaper(boolean dynamicPaper) {
        this.dynamicPaper = dynamicPaper;
    }

    public boolean isSplicePrint() {
        return splicePrint;
    }

    public void setSplicePrint(boolean splicePrint) {
        this.splicePrint = splicePrint;
    }

	public boolean isShowWaterMark() {
		return showWaterMark;
	}

	public void setShowWaterMark(boolean showWaterMark) {
		this.showWaterMark = showWaterMark;
	}

   
}
