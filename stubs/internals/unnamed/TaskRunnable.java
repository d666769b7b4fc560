// Stand-in for play-services-tasks' continuation runner (package-private in tasks 17.x); members its callers use.
package unnamed;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskRunnable implements Runnable {
    private final TaskContinuation<?, ?> continuation;
    private final Task<?> task;

    public TaskRunnable(TaskContinuation<?, ?> continuation, Task<?> task) {
        this.continuation = continuation;
        this.task = task;
    }

    /** Applies the continuation to the finished task and settles the continuation's source with the outcome. */
    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        TaskCompletionSource<Object> source = TaskContinuation.getTaskSource(continuation);
        try {
            source.setResult(TaskContinuation.getContinuation(continuation).then(task));
        } catch (RuntimeExecutionException e) {
            // A failed task's getResult wraps its exception; the source fails with the original one.
            if (e.getCause() instanceof Exception) {
                source.setException((Exception) e.getCause());
            } else {
                source.setException(e);
            }
        } catch (Exception e) {
            source.setException(e);
        }
    }
}
