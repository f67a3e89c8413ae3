package kd.bos.print.core.model.widget.barcode;

import kd.bos.print.core.model.widget.AbstractPrintWidgetField;

/**
 * A barcode or QR code widget. Its output value is a MapField of the code settings: "barcode"
 * (the text to encode), "barcodeType" (a zxing BarcodeFormat name such as QR_CODE or CODE_128)
 * and optional image settings.
 */
public class PWBarcode extends AbstractPrintWidgetField {

    private static final long serialVersionUID = 1L;

    // 条码类型，zxing BarcodeFormat 名称
    private String barcodeType;
    // 是否在条码下显示文本
    private boolean showText;

    public PWBarcode() {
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

    @Override
    public PWBarcode copy() {
        return (PWBarcode) super.copy();
    }
}
