/*
 * Bean describing one formula function by name, caption, signature and help text; both
 * constructors only assign fields, and the no-argument one leaves all four null for the setters.
 */
package kd.bos.print.business.designer.function;

/**
 * 设计器公式中的一个函数：函数名、标题、签名（格式及返回值）和帮助。
 */
public class FunctionItem {

    private String name;
    private String caption;
    private String signature;
    private String help;

    public FunctionItem() {
    }

    /**
     * Arguments go in field order: name, caption, signature, help; swapping two of the four
     * strings is not detected.
     */
    public FunctionItem(String name, String caption, String signature, String help) {
        this.name = name;
        this.caption = caption;
        this.signature = signature;
        this.help = help;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }
}
