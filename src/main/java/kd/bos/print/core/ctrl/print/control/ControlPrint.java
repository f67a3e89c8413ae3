/*
 * Joins the papers of several print jobs into one zero-based index space, in the order the jobs
 * were added; null jobs are ignored. Counts are read from each job on every call, so nothing is
 * cached here.
 */
package kd.bos.print.core.ctrl.print.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.ctrl.print.printjob.IPrintJob;
import kd.bos.print.core.model.ui.component.Paper;

/**
 * 打印控件的纸张序列：按加入的先后把各打印任务的纸张接成一串，按序号取纸。
 */
public class ControlPrint {

    private final List<IPrintJob> printJobs = new ArrayList<>();

    public void addPrintJob(IPrintJob job) {
        if (job != null) {
            printJobs.add(job);
        }
    }

    /**
     * 全部任务的纸张数。
     */
    public int getPaperCount() {
        int count = 0;
        for (IPrintJob job : printJobs) {
            count += job.getPaperCount();
        }
        return count;
    }

    /**
     * 第 index 张纸(从 0 起，跨任务连续编号)；超过最后一张或序号为负时为 null。
     */
    public Paper getPaper(int index) {
        if (index < 0) {
            return null;
        }
        // Walks the jobs, subtracting each count: with jobs of 3 and 5 papers, index 4 passes the
        // first job (rest becomes 1) and returns the second job's paper 1.
        int rest = index;
        for (IPrintJob job : printJobs) {
            int count = job.getPaperCount();
            if (rest < count) {
                return job.getPaper(rest);
            }
            rest -= count;
        }
        return null;
    }

    /**
     * 去掉全部任务。
     */
    public void clear() {
        printJobs.clear();
    }
}
