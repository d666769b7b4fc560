package unnamed;

import com.google.android.gms.common.api.internal.ApiKey;

/**
 * Pairs an API call with a completion source for its result.
 */
public final class TaskHolder {

    public ApiKey<?> task;

    /**
     * Both fields start unset, so either getter may return null until they are assigned.
     */
    public TaskCompletionSource2<Boolean> taskSource;

    public final ApiKey<?> getTask() {
        return task;
    }

    public final TaskCompletionSource2<Boolean> getTaskSource() {
        return taskSource;
    }
}
