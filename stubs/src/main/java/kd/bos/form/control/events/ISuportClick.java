package kd.bos.form.control.events;

/**
 * Host stand-in: a control that can be clicked.
 */
public interface ISuportClick {

    void addClickListener(ClickListener listener);
}
