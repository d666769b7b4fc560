// Stand-in for Play services' thread-priority wrapper used by NamedThreadFactory (zz-named in basement 17.1.0);
// members its callers use.
package unnamed;

import android.os.Process;

public final class PriorityRunnable implements Runnable {
    private final Runnable runnable;
    private final int priority;

    public PriorityRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    /** Sets the running thread's priority, then runs the wrapped work. */
    @Override
    public void run() {
        Process.setThreadPriority(priority);
        runnable.run();
    }
}
