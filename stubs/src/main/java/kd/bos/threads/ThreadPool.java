package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Host stand-in: a named pool of worker threads.
 */
public interface ThreadPool {

    void execute(Runnable task);

    <T> Future<T> submit(Callable<T> task);
}
