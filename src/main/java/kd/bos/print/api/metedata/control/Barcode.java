package kd.bos.print.api.metedata.control;

/**
 * 条码/二维码: encodes the bound field's value, a system expression, or (unbound) its bind text.
 */
public class Barcode extends BaseDsControl {

    private String barcodeType;// 码制: QR_CODE、CODE_128 等(zxing 名称)
    private boolean showText;// 条码下显示文本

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
}
