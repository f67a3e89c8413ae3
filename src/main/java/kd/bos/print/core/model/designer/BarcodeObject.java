package kd.bos.print.core.model.designer;

import kd.bos.print.core.model.designer.common.AbstractR1PrintObjectWidthData;

/**
 * A barcode or QR code of the print design. The encoded text is the value of the bound field of
 * the current row, the result of a system expression, or the fixed text.
 */
public class BarcodeObject extends AbstractR1PrintObjectWidthData {

    private static final long serialVersionUID = 1L;

    // 码制，zxing BarcodeFormat 名称，如 QR_CODE、CODE_128
    private String barcodeType;
    // 是否在条码下显示文本
    private boolean showText;
    // 固定文本（未绑定数据源时编码的内容）
    private String text;

    public BarcodeObject() {
        setType("Barcode");
    }

    public String getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(String barcodeType) {
        this.barcodeType = barcodeType;
    }

    public boolean isShowText() {
        return showText;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
