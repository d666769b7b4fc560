/*
 * Collects one ConnectionResult and one message per ApiKey and settles taskSource when
 * pendingCount reaches zero. If any result failed, it settles with an AvailabilityException built
 * from all results; otherwise it settles with the message map.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;

import java.util.Map;
import java.util.Set;
import androidx.collection.ArrayMap;
import com.google.android.gms.common.api.internal.ApiKey;

public final class ResultAggregator {
    public ArrayMap<ApiKey<?>, ConnectionResult> connectionResults;
    public ArrayMap<ApiKey<?>, String> errorMessages;
    public TaskCompletionSource2<Map<ApiKey<?>, String>> taskSource;
    public int pendingCount;

    public boolean hasFailure;

    /**
     * pendingCount, both maps and taskSource must be set before the first call. A repeated key
     * overwrites its entries but still decrements the count, so the task can settle before every
     * key has reported.
     */
    public final void recordResult(ApiKey<?> apiCall, ConnectionResult result, String message) {
        this.connectionResults.put(apiCall, result);
        this.errorMessages.put(apiCall, message);
        pendingCount--;
        if (!result.isSuccess()) {
            this.hasFailure = true;
        }
        // The test is for exactly zero, so calls after settling push the count negative and settle
        // nothing again.
        if (this.pendingCount == 0) {
            if (this.hasFailure) {
                AvailabilityException exception =
                        new AvailabilityException(this.connectionResults);
                this.taskSource.setException(exception);
                return;
            }
            this.taskSource.setResult(this.errorMessages);
        }
    }

    public final Set<ApiKey<?>> getClients() {
        return this.connectionResults.keySet();
    }
}
