package kd.bos.trace;

/**
 * Host stand-in: the platform's tracer; spans are logged when closed.
 */
public final class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
