/*
 * An API call task that registers a listener on the client when it runs against a connection. If
 * the registerer has a listener key, the task also stores the registerer and unregisterer as a
 * pair under that key in the connection's listener map. Required features and auto-resolution of
 * missing features are both taken from the registerer.
 */
package unnamed;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;

/**
 * Registers a listener with the client and records it under its key.
 */
public final class RegisterTask extends ApiCallTask<Void> {
    public final Registerer<Api.Client, ?> registerer;
    public final ResultHandler<Api.Client, ?> unregisterer;

    public RegisterTask(FactoryPair pair, TaskCompletionSource2<Void> tcs) {
        super(3, tcs);
        this.registerer = pair.leftFactory;
        this.unregisterer = pair.rightFactory;
    }

    @Override
    public final Feature[] getRequiredFeatures(ApiRequest.Connection<?> request) {
        return registerer.getRequiredFeatures();
    }

    @Override
    public final boolean shouldAutoResolveMissingFeatures(ApiRequest.Connection<?> request) {
        return registerer.shouldAutoResolveMissingFeatures();
    }

    @Override
    public final void notifyCallback(ListenerRegistry registry, boolean complete) {
        // No-op.
    }

    /**
     * Registers the listener with the client and stores it under its key.
     */
    @Override
    public final void doExecute(ApiRequest.Connection<?> request) {
        // The task's completion source is handed to register together with the client.
        // Registration happens before anything is recorded.
        registerer.register(request.getClient(), this.task);
        // Without a key the listener is still registered, but nothing is stored in the listener
        // map. A new pair is built here instead of reusing the constructor's argument.
        if (registerer.getListenerKey() != null) {
            request.getListeners().put(registerer.getListenerKey(), new FactoryPair(registerer, unregisterer));
        }
    }
}
