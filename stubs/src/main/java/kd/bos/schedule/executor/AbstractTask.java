package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Host stand-in: the base of a scheduled task. The scheduler gives it a task id and runs execute
 * with the request context and the task's parameters; the task reports its progress (percent,
 * description, custom data) and custom data, kept here in order for the host runner to print,
 * and checks whether it was asked to stop.
 */
public abstract class AbstractTask {

    /** The id of the task run. */
    protected String taskId;

    private final List<Map<String, Object>> feedbacks = Collections.synchronizedList(new ArrayList<>());

    private volatile boolean stop;

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /** Reports the progress (0-100) with a description and custom data. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("progress", progress);
        f.put("desc", desc);
        if (customData != null) {
            f.put("customData", new LinkedHashMap<>(customData));
        }
        feedbacks.add(f);
    }

    /** Reports custom data (results the caller reads). */
    public void feedbackCustomdata(Map<String, Object> customData) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("customData", customData == null ? null : new LinkedHashMap<>(customData));
        feedbacks.add(f);
    }

    /** Whether the task was asked to stop. */
    public boolean isStop() {
        return stop;
    }

    /** Asks the task to stop. */
    public void stop() {
        stop = true;
    }

    /** Host: the progress and custom data reported, in order. */
    public List<Map<String, Object>> getFeedbacks() {
        synchronized (feedbacks) {
            return new ArrayList<>(feedbacks);
        }
    }
}
