package kd.bos.print.core.execute;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.print.core.ExecuteContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 打印共用的工作线程池(渲染消费线程、页码补画等)。
 * <p>
 * A task runs with the request context of the thread that submitted it, as platform threads do;
 * the print ExecuteContext is not carried over (tasks set it themselves) and is cleared when the
 * task ends, so a pooled thread never keeps a finished print's context.
 */
public final class PrintJobPool {

    private static final int POOL_SIZE = Math.max(8, Runtime.getRuntime().availableProcessors() * 2);

    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("print-job", POOL_SIZE);

    private PrintJobPool() {
    }

    /**
     * 提交任务，返回其 Future
     */
    public static <T> Future<T> submit(Callable<T> task) {
        return POOL.submit(() -> {
            try {
                return task.call();
            } finally {
                ExecuteContext.set(null);
            }
        });
    }
}
