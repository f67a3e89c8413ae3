/*
 * Holds the settings and service handles of one print run for each thread. A ThreadLocal gives
 * every thread its own instance, created with defaults on the first get(). Printing code reads and
 * writes options such as the page limit, preview and fast mode on the instance that get() returns.
 * Worker threads share one run's state by passing the caller's instance to set(). set(null) drops
 * the thread's binding, so the next get() starts from a fresh default instance.
 */
package kd.bos.print.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.service.PrintServiceProxy;

/**
 * 打印执行上下文，每个线程一份。Worker threads that take part in one print set the caller's
 * context with set(ctx).
 */
public class ExecuteContext {

    /**
     * withInitial means get() never returns null; a thread that has not called set() receives its
     * own new instance on first access.
     */
    private static final ThreadLocal<ExecuteContext> CONTEXT = ThreadLocal.withInitial(ExecuteContext::new);

    /**
     * 打印任务id
     */
    private String taskId;

    private String appId;

    private String formId;

    private String lang;

    /**
     * 输出页数上限
     */
    private int pageLimit = 5000;

    private boolean showExp;

    /**
     * 预览，不回写模板
     */
    private boolean preview;

    /**
     * 快速模式(边计算边输出)
     */
    private boolean runFast;

    /**
     * 套打(拼接)打印
     */
    private boolean splicePrint;

    private boolean horEconomizePaper;

    private boolean verEconomizePaper;

    /**
     * 页码类型，"2" 为输出后再填写总页数
     */
    private String pageNumType;

    private boolean pageSeparation;

    /**
     * Starts as an empty map, and setExtParam turns null into a new empty map, so getExtParam
     * never returns null; the map itself is returned, so a caller's put changes this context's
     * map.
     */
    private Map<String, Object> extParam = new HashMap<>();

    private PrintPluginProxy pluginProxy;

    /**
     * Must be set before any ExecuteService call on this thread; when it is null, ExecuteService
     * throws IllegalStateException.
     */
    private PrintServiceProxy serviceProxy;

    /**
     * The current thread's context, created empty on first use.
     */
    public static ExecuteContext get() {
        // Returns the same instance on every call from the same thread until set() replaces or
        // removes it.
        return CONTEXT.get();
    }

    /**
     * Null removes the thread's value instead of storing null, so a later get() builds a fresh
     * default context rather than returning null; calling set(null) when a pooled worker finishes
     * stops that thread from carrying the previous run's context into its next task.
     */
    public static void set(ExecuteContext context) {
        if (context == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(context);
        }
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    /**
     * There is no range check, so zero or a negative limit is stored as given.
     */
    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    public boolean isShowExp() {
        return showExp;
    }

    public void setShowExp(boolean showExp) {
        this.showExp = showExp;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public boolean isRunFast() {
        return runFast;
    }

    public void setRunFast(boolean runFast) {
        this.runFast = runFast;
    }

    public boolean isSplicePrint() {
        return splicePrint;
    }

    public void setSplicePrint(boolean splicePrint) {
        this.splicePrint = splicePrint;
    }

    public boolean isHorEconomizePaper() {
        return horEconomizePaper;
    }

    public void setHorEconomizePaper(boolean horEconomizePaper) {
        this.horEconomizePaper = horEconomizePaper;
    }

    public boolean isVerEconomizePaper() {
        return verEconomizePaper;
    }

    public void setVerEconomizePaper(boolean verEconomizePaper) {
        this.verEconomizePaper = verEconomizePaper;
    }

    public String getPageNumType() {
        return pageNumType;
    }

    public void setPageNumType(String pageNumType) {
        this.pageNumType = pageNumType;
    }

    public boolean isPageSeparation() {
        return pageSeparation;
    }

    public void setPageSeparation(boolean pageSeparation) {
        this.pageSeparation = pageSeparation;
    }

    public Map<String, Object> getExtParam() {
        return extParam;
    }

    /**
     * Null is kept as an empty map.
     */
    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam == null ? new HashMap<>() : extParam;
    }

    /**
     * Null when the template has no plug-ins.
     */
    public PrintPluginProxy getPluginProxy() {
        return pluginProxy;
    }

    public void setPluginProxy(PrintPluginProxy pluginProxy) {
        this.pluginProxy = pluginProxy;
    }

    public PrintServiceProxy getServiceProxy() {
        return serviceProxy;
    }

    public void setServiceProxy(PrintServiceProxy serviceProxy) {
        this.serviceProxy = serviceProxy;
    }
}
