package kd.bos.print.core.model.designer;

/**
 * A text box of the print design: fixed text, or the value of its bound field, formatted by the
 * options of {@link AbstractTextObject}.
 */
public class TextObject extends AbstractTextObject {

    private static final long serialVersionUID = 1L;

    // 设计时的固定文本（未绑定数据源时输出）
    private String text;

    public TextObject() {
        setType("Text");
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
