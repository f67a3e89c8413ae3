package kd.bos.threads;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * Host stand-in: the platform's named thread pools. Threads are daemons named after the pool,
 * and every task runs with the request context of the thread that handed it in.
 */
public final class ThreadPools {

    private ThreadPools() {
    }

    /** The pools made so far, so that the host can wait for their work before a run ends. */
    private static final List<ThreadPoolExecutor> POOLS = new CopyOnWriteArrayList<>();

    /**
     * Host: waits until every pool made here has no task running or queued (at most the given
     * milliseconds); the host runner calls it before a run ends, as a server keeps running.
     */
    public static void awaitIdle(long timeoutMillis) throws InterruptedException {
        long until = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < until) {
            boolean busy = false;
            for (ThreadPoolExecutor pool : POOLS) {
                busy |= pool.getCompletedTaskCount() < pool.getTaskCount();
            }
            if (!busy) {
                return;
            }
            Thread.sleep(50);
        }
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, factory(name));
        POOLS.add((ThreadPoolExecutor) executor);
        return new ThreadPool() {
            @Override
            public void execute(Runnable task) {
                executor.execute(withContext(task));
            }

            @Override
            public <T> Future<T> submit(Callable<T> task) {
                return executor.submit(withContext(task));
            }
        };
    }

    public static ExecutorService newCachedExecutorService(String name) {
        return new ContextExecutorService(Executors.newCachedThreadPool(factory(name)));
    }

    static Runnable withContext(Runnable task) {
        RequestContext ctx = RequestContext.get();
        return () -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(before);
            }
        };
    }

    static <T> Callable<T> withContext(Callable<T> task) {
        RequestContext ctx = RequestContext.get();
        return () -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.set(before);
            }
        };
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** An executor service that hands each task the submitter's request context. */
    private static final class ContextExecutorService extends java.util.concurrent.AbstractExecutorService {

        private final ExecutorService delegate;

        ContextExecutorService(ExecutorService delegate) {
            this.delegate = delegate;
        }

        @Override
        public void execute(Runnable command) {
            delegate.execute(withContext(command));
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public java.util.List<Runnable> shutdownNow() {
            return delegate.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, java.util.concurrent.TimeUnit unit)
                throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }
    }
}
