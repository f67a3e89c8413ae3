/*
 * Data record for one problem found while converting a control. Instances are collected in a
 * ConvertResult, not thrown. The full-argument constructor builds an entry in one step, and the
 * no-argument constructor with setters fills one field by field. toString gives a one-line form
 * for logs or reports.
 */
package kd.bos.print.business.metedata.transformer.convert;

/**
 * 模板转换中的一个问题：出问题的控件、问题名称、处理方式（tips 提示，manual 需手工修复，error 不可
 * 修复）、建议、说明和扣分权重。它是报告中的一条记录，不是抛出的异常。
 */
public class ConversionException {

    private String controlName;
    private String name;
    private String conversionExceptionType;
    private String help;
    private String message;
    /**
     * BaseControlConverter records each failed data binding with weight 1.
     */
    private int weight;

    public ConversionException() {
    }

    public ConversionException(String controlName, String name, String conversionExceptionType, String help,
            String message, int weight) {
        this.controlName = controlName;
        this.name = name;
        this.conversionExceptionType = conversionExceptionType;
        this.help = help;
        this.message = message;
        this.weight = weight;
    }

    public String getControlName() {
        return controlName;
    }

    public void setControlName(String controlName) {
        this.controlName = controlName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConversionExceptionType() {
        return conversionExceptionType;
    }

    public void setConversionExceptionType(String conversionExceptionType) {
        this.conversionExceptionType = conversionExceptionType;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        // Plain string concatenation, so any null field prints as the word null, for example a
        // missing help or message.
        return controlName + ":" + name + "(" + conversionExceptionType + ") " + message;
    }
}
