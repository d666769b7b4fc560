/*
 * Abstract task that runs once after a delay on a single handler bound to the owner's main looper.
 * schedule replaces any pending post, records the owner's clock time in scheduledAt and posts the
 * runnable built in the constructor. cancel zeroes that time and removes the post, and isScheduled
 * treats a nonzero time as pending. Subclasses supply run.
 */
package unnamed;

import android.os.Handler;
import com.google.android.gms.common.internal.Preconditions;

public abstract class DelayedTask
{
	public final ServiceHost owner;
	public final Runnable runnable;
	public volatile long scheduledAt;
	public static volatile Handler sHandler;

	public DelayedTask(final ServiceHost owner) {
		Preconditions.checkNotNull(owner);
		this.owner = owner;
		this.runnable = new DelayedTaskRunnable(this, owner);
	}

	/**
	 * A negative delay still cancels any pending post but schedules nothing; a failed post is only
	 * logged and leaves scheduledAt set.
	 */
	public final void schedule(final long delay) {
		this.cancel();
		if (delay >= 0L) {
			this.scheduledAt = this.owner.getClock().currentTimeMillis();
			if (!this.getHandler().postDelayed(this.runnable, delay)) {
				this.owner.getLogger().warn().log("Failed to schedule delayed post. time", delay);
			}
		}
	}

	public final boolean isScheduled() {
		return this.scheduledAt != 0L;
	}

	public final void cancel() {
		this.scheduledAt = 0L;
		this.getHandler().removeCallbacks(this.runnable);
	}

	// Lazily creates one handler on the main looper, shared by all tasks
	public final Handler getHandler() {
		if (DelayedTask.sHandler != null) {
			return DelayedTask.sHandler;
		}
		// Double-checked locking: the volatile field makes the handler written inside the lock
		// visible to the unlocked read above.
		synchronized (DelayedTask.class) {
			if (DelayedTask.sHandler == null) {
				DelayedTask.sHandler = new LooperHandler(this.owner.getContext().getMainLooper());
			}
			return DelayedTask.sHandler;
		}
	}

	public abstract void run();
}
