package kd.bos.print.core.model.widget;

/**
 * A text widget: fixed text, a bound field, a system value such as the page number, or a
 * formula. Grid cells are text widgets too.
 */
public class PWText extends AbstractPrintWidgetText {

    private static final long serialVersionUID = 1L;

    public PWText() {
        setType("Text");
    }

    @Override
    public PWText copy() {
        return (PWText) super.copy();
    }
}
