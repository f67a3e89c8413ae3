package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Host stand-in: the log of one import (the whole file, or one entry of it): row counts, the
 * messages by Excel row number (0: the import as a whole), the Excel row ranges [start, end]
 * that were imported and so drop out of the failed-data file, and where that file was kept.
 */
public class ImportLogger {

    private int total;
    private int failed;
    private List<int[]> delRows = new ArrayList<>();
    private final Map<Integer, List<String>> logs = new TreeMap<>();
    private String errFileUrl;

    /** Adds a message for that Excel row. */
    public synchronized ImportLogger log(int rowNum, String msg) {
        logs.computeIfAbsent(rowNum, k -> new ArrayList<>()).add(msg);
        return this;
    }

    /** Adds the exception's stack trace for that Excel row. */
    public ImportLogger log(int rowNum, Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return log(rowNum, out.toString());
    }

    public synchronized Map<Integer, List<String>> getLogs() {
        return new TreeMap<>(logs);
    }

    /** The messages of that Excel row, never null. */
    public synchronized List<String> getLogs(int rowNum) {
        List<String> list = logs.get(rowNum);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    /** Rows imported: total less failed. */
    public int getSuccess() {
        return total - failed;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows == null ? new ArrayList<>() : new ArrayList<>(delRows);
    }

    /** Whether the Excel row lies in one of the imported ranges. */
    public boolean isDelRow(int rowNum) {
        for (int[] range : delRows) {
            if (range[0] <= rowNum && rowNum <= range[1]) {
                return true;
            }
        }
        return false;
    }

    public String getErrFileUrl() {
        return errFileUrl;
    }

    public void setErrFileUrl(String errFileUrl) {
        this.errFileUrl = errFileUrl;
    }
}
