package unnamed;

import java.util.concurrent.Executor;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Completion listener that, once a Task finishes, wraps itself and that task in a TaskRunnable and
 * posts it to the stored executor instead of doing work on the completing thread. The static
 * getters return the stored continuation and completion source.
 */
public final class TaskContinuation<TResult, TContinuationResult> implements OnCompleteListener<TResult> {

    public final Executor executor;
    public final Continuation<TResult, TContinuationResult> continuation;
    public final TaskCompletionSource<TContinuationResult> taskSource;

    public TaskContinuation(Executor executor,
                            Continuation<TResult, TContinuationResult> continuation,
                            TaskCompletionSource<TContinuationResult> taskSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.taskSource = taskSource;
    }

    @Override
    public final void onComplete(final Task<TResult> task) {
        // The executor picks the thread and timing, so this returns as soon as execute does, and
        // any exception from execute reaches the caller.
        executor.execute(new TaskRunnable(this, task));
    }

    public static TaskCompletionSource getTaskSource(TaskContinuation taskContinuation) {
        return taskContinuation.taskSource;
    }

    public static Continuation getContinuation(TaskContinuation taskContinuation) {
        return taskContinuation.continuation;
    }
}
