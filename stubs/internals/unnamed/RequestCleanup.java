// Stand-in for Firebase IID's internal continuation that drops a finished token request from the deduplicator
// (firebase-iid is not served); members its callers use.
package unnamed;

import android.util.Pair;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class RequestCleanup implements Continuation<TokenResult, Task<TokenResult>> {
    private final RequestDeduplicator deduplicator;
    private final Pair<String, String> key;

    public RequestCleanup(RequestDeduplicator deduplicator, Pair<String, String> key) {
        this.deduplicator = deduplicator;
        this.key = key;
    }

    /** Removes the finished request and hands its task on unchanged. */
    @Override
    @SuppressWarnings("unchecked")
    public Task<TokenResult> then(Task<TokenResult> task) {
        return deduplicator.removePendingRequest(key, task);
    }
}
