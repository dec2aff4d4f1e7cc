// Stand-in for the platform: a thread pool whose tasks run with the submitting caller's request context.
package kd.bos.threads;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log logger = LogFactory.getLog(ThreadPools.class);
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pool-task");
        t.setDaemon(true);
        return t;
    });
    private static final Queue<Future<?>> PENDING = new ConcurrentLinkedQueue<>();

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        PENDING.removeIf(Future::isDone);
        PENDING.add(submit(name, task));
    }

    /** Runs the task on a pool thread with a copy of the caller's context; the thread cache is cleared after it. */
    public static Future<?> submit(String name, Runnable task) {
        RequestContext ctx = RequestContext.get().copy();
        return POOL.submit(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                logger.error("task " + name + " failed", e);
                throw e;
            } finally {
                ThreadCache.clear();
            }
        });
    }

    /** Waits until every task given to executeOnceIncludeRequestContext so far has ended (hosts and tests). */
    public static void awaitAll() {
        Future<?> f;
        while ((f = PENDING.poll()) != null) {
            try {
                f.get();
            } catch (Exception e) {
                logger.warn("task ended with an error", e);
            }
        }
    }
}
