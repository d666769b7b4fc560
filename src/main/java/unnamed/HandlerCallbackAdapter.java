package unnamed;

public final class HandlerCallbackAdapter implements NetworkMonitor.Listener {
    public final ApiRequest handler;

    @Override
    public final void onStateChanged(boolean isConnected) {
        // Sends the state as message 1 with the boxed boolean as obj to the request's handler,
        // which handles it on that handler's thread.
        ApiRequest.getHandler(this.handler).sendMessage(ApiRequest.getHandler(this.handler).obtainMessage(1, isConnected));
    }

    public HandlerCallbackAdapter(ApiRequest handler) {
        this.handler = handler;
    }
}
