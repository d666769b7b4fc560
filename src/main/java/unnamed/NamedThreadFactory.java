/*
 * Thread factory that creates threads with the executor default factory. Each task is wrapped in a
 * PriorityRunnable carrying the configured priority, and every thread gets the same fixed name.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import com.google.android.gms.common.internal.Preconditions;

public class NamedThreadFactory implements ThreadFactory {
    public final ThreadFactory defaultFactory
            = Executors.defaultThreadFactory();
    public final String name;
    private final int priority;

    public NamedThreadFactory(String name) {
        this(name, android.os.Process.THREAD_PRIORITY_DEFAULT);
    }

    public NamedThreadFactory(String name, int priority) {
        this.name = Preconditions.checkNotNull(name, "Name must not be null");
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        Thread wrappedThread = defaultFactory.newThread(new PriorityRunnable(r, priority));
        // All threads from one factory share this name; no counter is appended.
        wrappedThread.setName(name);
        return wrappedThread;
    }
}
