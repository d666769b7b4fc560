// Stand-in for Play services base's GoogleApiManager registry of pending task sources to tell when a connection
// ends (zz-named in base 17.1.0, no served library exposes it); members its callers use.
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ListenerRegistry {
    private final Map<TaskCompletionSource<?>, Boolean> listeners = Collections.synchronizedMap(new HashMap<>());

    /** Pending sources, each with whether it may be cancelled. */
    public static Map<TaskCompletionSource<?>, Boolean> getListeners(ListenerRegistry registry) {
        return registry.listeners;
    }

    /** Keeps the source until its task completes, whatever the outcome. */
    public void notifyListeners(TaskCompletionSource2<?> source, boolean allowCancellation) {
        listeners.put(source, allowCancellation);
        source.getTask().addOnCompleteListener(new ListenerRemover(this, source));
    }
}
