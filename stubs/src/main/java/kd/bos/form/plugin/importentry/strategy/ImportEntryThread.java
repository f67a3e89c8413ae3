package kd.bos.form.plugin.importentry.strategy;

import java.util.concurrent.Callable;

/**
 * Host stand-in: a worker of the entry import, chosen by its type (e.g. "insertEntryRows"). The
 * framework creates it with the import's ImportEntryContext and runs it on a thread pool while
 * the Excel rows are read into the context's queue.
 */
public abstract class ImportEntryThread implements Callable<Object> {

    private final String type;

    protected ImportEntryThread(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
