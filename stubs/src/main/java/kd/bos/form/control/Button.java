package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.TipsSupport;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;

/**
 * Host stand-in: a button. A click runs the listeners' beforeClick, then (unless one cancels)
 * their click.
 */
public class Button extends TipsSupport implements ISuportClick {

    protected List<ClickListener> clickListeners = new ArrayList<>();

    @Override
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the button. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ClickEvent e = new ClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }
}
