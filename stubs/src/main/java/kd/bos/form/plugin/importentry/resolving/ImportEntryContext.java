package kd.bos.form.plugin.importentry.resolving;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections4.BidiMap;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Host stand-in: the state of one entry import, shared by the reader that fills the queue with
 * the Excel rows and the worker (ImportEntryThread) that takes them: the import's view and the
 * bill's page id, the uploaded file, which sheet holds which entry, the loggers, whether reading
 * is complete (null: not started, false: reading, true: done) and the progress reported.
 */
public class ImportEntryContext {

    private static final Log LOG = LogFactory.getLog(ImportEntryContext.class);

    private final IFormView view;
    private final String topPageId;
    private final String fileUrl;
    private final BidiMap<String, String> entryNameBindSheetNames;
    private final LinkedBlockingQueue<ImportEntryData> dataQueue = new LinkedBlockingQueue<>();
    private final ImportLogger importLogger = new ImportLogger();
    private final Map<String, ImportLogger> importLoggerMap = new LinkedHashMap<>();
    private final Map<String, Integer> lastRows = new LinkedHashMap<>();
    private final List<String> progress = new ArrayList<>();
    private volatile Boolean completed;
    private volatile boolean finished;

    /**
     * @param view the view the import runs in; getView(topPageId) is the bill
     * @param topPageId the page id of the bill whose entries get the rows
     * @param fileUrl the uploaded file in the attachment file service
     * @param entryNameBindSheetNames entry key to sheet name
     */
    public ImportEntryContext(IFormView view, String topPageId, String fileUrl,
            BidiMap<String, String> entryNameBindSheetNames) {
        this.view = view;
        this.topPageId = topPageId;
        this.fileUrl = fileUrl;
        this.entryNameBindSheetNames = entryNameBindSheetNames;
        for (String entryName : entryNameBindSheetNames.keySet()) {
            importLoggerMap.put(entryName, new ImportLogger());
        }
    }

    public IFormView getView() {
        return view;
    }

    public String getTopPageId() {
        return topPageId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public BidiMap<String, String> getEntryNameBindSheetNames() {
        return entryNameBindSheetNames;
    }

    public LinkedBlockingQueue<ImportEntryData> getDataQueue() {
        return dataQueue;
    }

    /** The log of the import as a whole. */
    public ImportLogger getImportLogger() {
        return importLogger;
    }

    /** The log of each entry, by entry key. */
    public Map<String, ImportLogger> getImportLoggerMap() {
        return importLoggerMap;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    /** Host: the reader tells the last Excel row of an entry's sheet, for the progress. */
    public void setLastRow(String entryName, int lastRow) {
        lastRows.put(entryName, lastRow);
    }

    /**
     * The worker reports how far it got: the entry and the last Excel row done, or that the
     * import is finished. Kept for the import's progress bar, and logged.
     */
    public synchronized void feedbackProgress(String entryName, int index, boolean finished) {
        String text;
        if (finished) {
            this.finished = true;
            text = "finished";
        } else {
            Integer last = lastRows.get(entryName);
            text = last == null || last <= 0 ? entryName + ": row " + index
                    : entryName + ": row " + index + "/" + last + " (" + Math.min(100, index * 100 / last) + "%)";
        }
        progress.add(text);
        LOG.info("import entry progress " + text);
    }

    /** Host: the progress reports, in order. */
    public synchronized List<String> getProgress() {
        return new ArrayList<>(progress);
    }

    /** Host: whether the worker reported the end of the import. */
    public boolean isFinished() {
        return finished;
    }
}
