/*
 * Builds executors with exactly one worker thread and an unbounded LinkedBlockingQueue. The worker
 * may exit after 60 idle seconds, and a new thread is created from the factory for the next task.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creates single-thread executors whose thread times out after a minute of idling.
 */
public final class SingleThreadExecutorFactory implements ExecutorProvider {

    @Override
    public final ExecutorService newExecutor(ThreadFactory tf, int connectionId) {
        return createSingleThreadExecutor(1, tf, connectionId);
    }

    public static ExecutorService createSingleThreadExecutor(int type, ThreadFactory threadFactory, int connectionId) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(),
                threadFactory);
        // Lets the single core thread end after 60 seconds idle. Without this call it would stay
        // alive for the pool's lifetime.
        executor.allowCoreThreadTimeOut(true);
        // Wraps the pool so callers cannot cast it back to ThreadPoolExecutor and change its size
        // or timeout.
        return Executors.unconfigurableExecutorService(executor);
    }
}
