/*
 * Describes one print job as a serializable work order: a registered template id, a language code,
 * an export format that defaults to "pdf", paper-saving and page-number options, a free-form
 * extension map, and the list of print tasks. Tasks are either added one at a time through add,
 * which creates the list on first use, or supplied all at once through setTaskList. The task-list
 * and extension-map getters never return null, and page separation is reported only when neither
 * paper-saving flag is on.
 */
package kd.bos.print.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 打印工单
 *
 */
public class PrintWork implements Serializable {

    private String pageId;//注册模板id
    private String printLang;// 语言编码 demo: zh_CN、en_US 等
    /**
     * Holds "pdf" from construction, so a work order that never calls setExpType still has a
     * format; setting null here makes the getter return null.
     */
    private String expType = "pdf";// 导出格式,默认为PDF
    private boolean isVerEconomizePaper;// 垂直节约纸张
    private boolean isHorEconomizePaper;// 水平节约纸张
    private String pageNumType;//打印页码类型
    private boolean isPageSeparation;//页面分离
    private Map<String, Object> extParam;//扩展参数
    private List<PrintTask> taskList;//任务集合

    /**
     * 添加打印任务
     *
     * @param task
     */
    public void add(PrintTask task) {
        // The list is created on the first add with an initial capacity of 10, so a work order
        // with no tasks keeps a null field.
        if (taskList == null) {
            taskList = new ArrayList<PrintTask>(10);
        }
        taskList.add(task);
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public boolean isVerEconomizePaper() {
        return isVerEconomizePaper;
    }

    public void setVerEconomizePaper(boolean verEconomizePaper) {
        isVerEconomizePaper = verEconomizePaper;
    }

    public boolean isHorEconomizePaper() {
        return isHorEconomizePaper;
    }

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public void setHorEconomizePaper(boolean horEconomizePaper) {
        isHorEconomizePaper = horEconomizePaper;
    }

    public String getPageNumType() {
        return pageNumType;
    }

    public void setPageNumType(String pageNumType) {
        this.pageNumType = pageNumType;
    }

    public boolean isPageSeparation() {
        // The stored flag is combined with both saving flags. For example, setPageSeparation(true)
        // followed by setVerEconomizePaper(true) gives false. Clearing the vertical flag again
        // gives true, because the stored flag itself is not changed.
        return !isHorEconomizePaper() && !isVerEconomizePaper() && isPageSeparation;
    }

    public void setPageSeparation(boolean pageSeparation) {
        isPageSeparation = pageSeparation;
    }

    public List<PrintTask> getTaskList() {
        if (taskList == null) {
            // Collections.emptyList is immutable, so adding to the returned list while no task
            // exists throws UnsupportedOperationException; use add instead.
            return Collections.emptyList();
        }
        // This is the live list, so changes made by the caller change this work order's tasks.
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }

    public Map<String, Object> getExtParam() {
        if (extParam == null) {
            // As with the task list, an unset map comes back as an immutable empty map, and a set
            // map is returned live.
            return Collections.emptyMap();
        }
        return extParam;
    }

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam;
    }
}
