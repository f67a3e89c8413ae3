package kd.bos.print.core.model.designer;

import kd.bos.print.core.model.designer.common.AbstractR1PrintObjectWidthData;

/**
 * A picture of the print design: the picture of a bound field of the current row, or a fixed
 * picture given by its address (a URL, a file service path, a "data:" URL or a stored resource id
 * that the data provider resolves).
 */
public class PictureObject extends AbstractR1PrintObjectWidthData {

    private static final long serialVersionUID = 1L;

    /**
     * 原始大小，不缩放
     */
    public static final int SCALE_NONE = 0;

    /**
     * 等比缩放到控件区域内
     */
    public static final int SCALE_FIT = 3;

    // 固定图片的地址（未绑定字段时使用）
    private String url;
    // 缩放方式
    private int scaleType = SCALE_FIT;
    // 图片高出控件时是否允许控件长高
    private boolean adjustHeight;

    public PictureObject() {
        setType("Picture");
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getScaleType() {
        return scaleType;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    public boolean isAdjustHeight() {
        return adjustHeight;
    }

    public void setAdjustHeight(boolean adjustHeight) {
        this.adjustHeight = adjustHeight;
    }
}
