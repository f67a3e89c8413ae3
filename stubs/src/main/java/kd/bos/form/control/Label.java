package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;

/**
 * Host stand-in: a text label; its text is set on the client.
 */
public class Label extends Control implements ISuportClick {

    private String text;

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        if (clientViewProxy != null) {
            clientViewProxy.setFieldProperty(key, "text", text);
        }
    }

    @Override
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the label. */
    public void click() {
        ClickEvent e = new ClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }
}
