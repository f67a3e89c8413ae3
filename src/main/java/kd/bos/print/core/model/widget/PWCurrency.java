package kd.bos.print.core.model.widget;

/**
 * An amount printed digit by digit in currency columns. It is formatted like text, but it is not
 * a {@link PWText}, so it gets its own runner.
 */
public class PWCurrency extends AbstractPrintWidgetText {

    private static final long serialVersionUID = 1L;

    public PWCurrency() {
        setType("Currency");
    }

    // 是否显示分割间隔线
    private boolean showDivideLine;

    public boolean isShowDivideLine() {
        return showDivideLine;
    }

    public void setShowDivideLine(boolean showDivideLine) {
        this.showDivideLine = showDivideLine;
    }

    @Override
    public PWCurrency copy() {
        return (PWCurrency) super.copy();
    }
}
