/*
 * Abstract base that keeps a ListenerHolder listener key. Subclasses implement dispatch to act on
 * an API client and complete a Boolean task.
 */
package unnamed;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class ResultHandler<A extends Api.AnyClient, L> {
    public final ListenerHolder.ListenerKey<L> callback;

    public ResultHandler(ListenerHolder.ListenerKey<L> callback) {
        this.callback = callback;
    }

    public ListenerHolder.ListenerKey<L> getCallback() {
        return callback;
    }

    /**
     * The subclass decides when and with what value taskCompletionSource is completed.
     */
    public abstract void dispatch(A api, TaskCompletionSource<Boolean> taskCompletionSource);
}
