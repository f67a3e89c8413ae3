package kd.bos.print.core.execute;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.print.core.ExecuteContext;

/**
 * 打印共用的工作线程池(渲染消费线程、页码补画等)。
 * <p>
 * A task runs with the request context of the thread that submitted it, as platform threads do;
 * the print ExecuteContext is not carried over (tasks set it themselves) and is cleared when the
 * task ends, so a pooled thread never keeps a finished print's context.
 */
public final class PrintJobPool {

    private static final int POOL_SIZE = Math.max(8, Runtime.getRuntime().availableProcessors() * 2);

    private static final ThreadPoolExecutor EXECUTOR;

    static {
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger index = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "print-job-" + index.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
        EXECUTOR = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private PrintJobPool() {
    }

    /**
     * 提交任务，返回其 Future
     */
    public static <T> Future<T> submit(Callable<T> task) {
        RequestContext requestContext = RequestContext.get();
        return EXECUTOR.submit(() -> {
            RequestContext.set(requestContext);
            try {
                return task.call();
            } finally {
                ExecuteContext.set(null);
                RequestContext.set(null);
            }
        });
    }
}
