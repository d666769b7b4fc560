/*
 * When the task it is attached to completes, removes the TaskCompletionSource2 it holds from the
 * registry's listener collection. The Task passed to onComplete is ignored, and the entry removed
 * is always the one given at construction.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class ListenerRemover
        implements OnCompleteListener {

    public final ListenerRegistry registry;
    public final TaskCompletionSource2 task;

    public ListenerRemover(
            ListenerRegistry registry,
            TaskCompletionSource2 task) {

        this.registry = registry;
        this.task = task;
    }

    @Override
    public final void onComplete(Task task) {
        ListenerRegistry.getListeners(registry)
                .remove(this.task);
    }
}
