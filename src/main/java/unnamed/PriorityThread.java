package unnamed;

import android.os.Process;

/**
 * A cancellable unit of background work run at a given thread priority, either started as its own
 * thread or handed to an executor as a Runnable.
 */
public abstract class PriorityThread extends Thread {
    private final int priority;
    private volatile boolean cancelled;
    private volatile boolean finished;

    public PriorityThread(int priority) {
        this.priority = priority;
    }

    public abstract void doWork();

    @Override
    public void run() {
        try {
            Process.setThreadPriority(priority);
            if (!cancelled) {
                doWork();
            }
        } finally {
            finished = true;
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }
}
