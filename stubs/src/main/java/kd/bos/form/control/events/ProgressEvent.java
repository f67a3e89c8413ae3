package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Host stand-in: a poll of a progress bar; the listener sets the progress (0-100).
 */
public class ProgressEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
