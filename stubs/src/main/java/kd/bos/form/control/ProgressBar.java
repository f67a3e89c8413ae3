package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/**
 * Host stand-in: a progress bar. Once started, the client polls it; each poll asks the listeners
 * for the progress until it is stopped or reaches 100.
 */
public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();

    private boolean running;

    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
        if (clientViewProxy != null) {
            clientViewProxy.invokeControlMethod(key, "start");
        }
    }

    public void stop() {
        running = false;
        if (clientViewProxy != null) {
            clientViewProxy.invokeControlMethod(key, "stop");
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getProgress() {
        return progress;
    }

    /** One poll of the client: the progress the listeners report. */
    public int poll() {
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(progress);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        progress = e.getProgress();
        if (progress >= 100) {
            running = false;
        }
        return progress;
    }
}
