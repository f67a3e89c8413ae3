package kd.bos.metadata.print.control;

/**
 * Host stand-in: a text box: a field's value, or its bindText. It may print its text divided
 * into boxes of divideCharNums characters.
 */
public class Text extends BaseControl<Object> {

    private boolean divideModel;

    private int divideCharNums;

    private boolean showDivideLine;

    public boolean isDivideModel() {
        return divideModel;
    }

    public void setDivideModel(boolean divideModel) {
        this.divideModel = divideModel;
    }

    public int getDivideCharNums() {
        return divideCharNums;
    }

    public void setDivideCharNums(int divideCharNums) {
        this.divideCharNums = divideCharNums;
    }

    public boolean isShowDivideLine() {
        return showDivideLine;
    }

    public void setShowDivideLine(boolean showDivideLine) {
        this.showDivideLine = showDivideLine;
    }
}
