/*
 * Runs a client call by registering a ConnectionListener2 with the connection service; the task
 * completion source is handed to that listener rather than completed here.
 */
package unnamed;

public final class ServiceCallbackHandler extends ClientTaskCall {
    public final ConnectionHelper connectionHelper;

    public ServiceCallbackHandler(ConnectionHelper connectionHelper) {
        super();
        this.connectionHelper = connectionHelper;
    }

    @Override
    public final void doExecute(ApiSpec.ClientBase client, TaskCompletionSource2 taskCompletionSource) {
        ((ConnectionService) ((ClientOptions) client).getService()).registerListener(new ConnectionListener2(this, taskCompletionSource));
    }
}
