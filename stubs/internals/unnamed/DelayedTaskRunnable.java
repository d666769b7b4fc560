// Stand-in for play-services-measurement's runnable that a DelayedTask posts (zz-named and package-private in
// measurement 17.4.0); members its callers use.
package unnamed;

public final class DelayedTaskRunnable implements Runnable {
    private final DelayedTask task;

    public DelayedTaskRunnable(DelayedTask task, ServiceHost host) {
        this.task = task;
    }

    /** Clears the schedule, then runs the task unless it was cancelled meanwhile. */
    @Override
    public void run() {
        boolean scheduled = task.isScheduled();
        task.scheduledAt = 0L;
        if (scheduled) {
            task.run();
        }
    }
}
