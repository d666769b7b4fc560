package unnamed;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;

import java.util.Map;
import java.util.Set;

public final class ResultAggregator {
    public ArrayMap<ApiCall<?>, ConnectionResult> connectionResults;
    public ArrayMap<ApiCall<?>, String> errorMessages;
    public TaskCompletionSource2<Map<ApiCall<?>, String>> taskSource;
    public int pendingCount;

    public boolean hasFailure;

    /**
     * Each report decrements pendingCount, even for an ApiCall already recorded. The task
     * completes only at 0, so pendingCount must start at the number of reports expected.
     */
    public final void recordResult(ApiCall<?> apiCall, ConnectionResult result, String message) {
        this.connectionResults.put(apiCall, result);
        this.errorMessages.put(apiCall, message);
        pendingCount--;
        if (!result.l()) {
            this.hasFailure = true;
        }
        if (this.pendingCount == 0) {
            // If any result failed l(), the task fails with every connection result; otherwise it
            // succeeds with the messages.
            if (this.hasFailure) {
                AvailabilityException exception =
                        new AvailabilityException(this.connectionResults);
                this.taskSource.setException(exception);
                return;
            }
            this.taskSource.setResult(this.errorMessages);
        }
    }

    public final Set<ApiCall<?>> getClients() {
        return this.connectionResults.keySet();
    }
}
