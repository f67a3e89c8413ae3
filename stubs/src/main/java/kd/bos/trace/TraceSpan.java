package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Host stand-in: a traced span of work; closing it logs how long it took.
 */
public class TraceSpan implements AutoCloseable {

    private static final Log log = LogFactory.getLog(TraceSpan.class);

    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public void close() {
        log.info("trace " + type + "/" + name + ": " + (System.currentTimeMillis() - start) + " ms");
    }
}
