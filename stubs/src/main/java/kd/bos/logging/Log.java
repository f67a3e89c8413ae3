package kd.bos.logging;

/**
 * Host stand-in: the platform's logger. "{}" in a message is replaced by the next argument;
 * a Throwable as last argument is printed with its stack trace.
 */
public interface Log {

    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(Throwable t);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
