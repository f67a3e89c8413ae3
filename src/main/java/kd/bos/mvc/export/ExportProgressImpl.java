/*
 * Publishes one export task's progress as a JSON string in a shared distributed cache, keyed by
 * the task id, so any node can read it with load. Each feedback call reads the current JSON,
 * merges in the new values, writes it back with a 24-hour expiry and logs every value.
 */
package kd.bos.mvc.export;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 按调度任务标识发布引出进度：放在分布式缓存（区域 bos-export，键 exportprogress_任务标识）中，
 * 进度界面按任务标识轮询 {@link #load(String)}；每次反馈也记一条日志。
 */
public class ExportProgressImpl implements ExportProgress {

    private static final Log log = LogFactory.getLog(ExportProgressImpl.class);

    private static final String CACHE_REGION = "bos-export";

    private static final String KEY_PREFIX = "exportprogress_";

    /** 进度缓存保留 24 小时 */
    private static final int TIMEOUT_SECONDS = 24 * 3600;

    public static final String STATUS_RUNNING = "running";
    public static final String STATUS_COMPLETE = "complete";
    public static final String STATUS_FAIL = "fail";

    private final String taskId;

    public ExportProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    /** 任务标识 taskId 当前的进度：total、complete、progress（百分比）、url、logId、status、message */
    public static JSONObject load(String taskId) {
        String json = cache().get(KEY_PREFIX + taskId);
        // An unknown or expired task reads as an empty object with no status.
        return json == null ? new JSONObject() : JSONObject.parseObject(json);
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }

    /** 按 values 的顺序写入进度：缓存读一次、写一次 */
    private synchronized void update(Map<String, Object> values) {
        JSONObject progress = load(taskId);
        // The first write for a task marks it running unless the new values carry a status.
        if (!progress.containsKey("status")) {
            progress.put("status", STATUS_RUNNING);
        }
        progress.putAll(values);
        // Each put starts the 24-hour expiry again.
        cache().put(KEY_PREFIX + taskId, progress.toJSONString(), TIMEOUT_SECONDS);
        values.forEach((key, value) -> log.info("export task " + taskId + ": " + key + " = " + value));
    }

    @Override
    public void feedbackProgress(int total, int complete) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("total", total);
        values.put("complete", complete);
        // 总数为 0 时视为已完成全部
        values.put("progress", total <= 0 ? 100 : (int) Math.min(100, complete * 100L / total));
        update(values);
    }

    @Override
    public void feedbackFileUrl(String url) {
        update(Collections.singletonMap("url", url));
    }

    @Override
    public void feedbackLogId(Object logId) {
        update(Collections.singletonMap("logId", logId));
    }

    @Override
    public void complete() {
        // 已失败的任务保持失败状态
        if (!STATUS_FAIL.equals(load(taskId).getString("status"))) {
            update(Collections.singletonMap("status", STATUS_COMPLETE));
        }
    }

    @Override
    public void fail(String message) {
        Map<String, Object> values = new LinkedHashMap<>();
        // The message goes in before the status, so the log lines appear in that order.
        values.put("message", message);
        values.put("status", STATUS_FAIL);
        update(values);
    }
}
