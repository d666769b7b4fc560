/*
 * Adapts a builder's executor into a TaskApiCall: when the call runs, doExecute passes the client
 * and the task completion source straight to callback.executor, leaving completion of the task to
 * that executor.
 */
package unnamed;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ResultDeliverer<A extends Api.AnyClient, ResultT> extends TaskApiCall<A, ResultT>
{
    public final TaskApiCall.ApiCallBuilder<A, ResultT> callback;
    
    /**
     * The features and the enabled flag go to the base call.
     */
    public ResultDeliverer(final TaskApiCall.ApiCallBuilder<A, ResultT> callback, final Feature[] features, final boolean enabled) {
        super(features, enabled);
        this.callback = callback;
    }
    
    @Override
    public final void doExecute(final A client, final TaskCompletionSource<ResultT> taskCompletionSource) {
        // Reads executor from the builder at call time, not at construction.
        this.callback.executor.accept(client, taskCompletionSource);
    }
}
