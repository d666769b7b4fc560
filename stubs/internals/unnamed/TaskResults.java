// Stand-in for the Play services helper that completes a task from a Status, under the name ConnectionListener2
// gives it; it hands on to the served com.google.android.gms.common.api.internal.TaskUtil.
package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;

public final class TaskResults {
    private TaskResults() {
    }

    /** A successful status completes the task with null; any other fails it with an ApiException. */
    public static void setResult(Status status, TaskCompletionSource2<Void> task) {
        TaskUtil.setResultOrApiException(status, task);
    }
}
