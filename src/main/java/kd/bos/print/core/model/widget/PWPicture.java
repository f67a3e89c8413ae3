package kd.bos.print.core.model.widget;

/**
 * A picture widget. Its output value is an ImageField holding the image URL (and, once loaded,
 * its bytes and size).
 */
public class PWPicture extends AbstractPrintWidgetField {

    private static final long serialVersionUID = 1L;

    /**
     * 原始大小，不缩放
     */
    public static final int SCALE_NONE = 0;

    /**
     * 等比缩放到控件区域内
     */
    public static final int SCALE_FIT = 3;

    // 缩放方式：0原始大小，其他按比例缩放至区域内
    private int scaleType = SCALE_FIT;
    // 超出区域时是否允许调整高度
    private boolean adjustHeight;

    public PWPicture() {
        setType("Picture");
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

    @Override
    public PWPicture copy() {
        return (PWPicture) super.copy();
    }
}
