/*
 * Runnable that delivers one message to the listener registered for its namespace on a
 * CastDispatcher, together with that dispatcher's session id.
 */
package unnamed;

public final class NamespaceDispatcher implements Runnable {
    public final CastDispatcher owner;
    public final String namespace;
    public final String message;

    public NamespaceDispatcher(DispatcherHost host, CastDispatcher dispatcher, String namespace, String message) {
        this.owner = dispatcher;
        this.namespace = namespace;
        this.message = message;
    }

    @Override
    public final void run() {
        CastChannel.Listener listener;

        // Only the map lookup holds the listeners map's lock. onMessage is called after the lock
        // is released.
        synchronized (CastDispatcher.getListeners(this.owner)) {
            listener = (CastChannel.Listener) CastDispatcher.getListeners(this.owner).get(this.namespace);
        }
        if (listener != null) {
            listener.onMessage(CastDispatcher.getSessionId(this.owner), this.namespace, this.message);
        } else {
            // With no listener for the namespace, the message is dropped and only a warning is
            // logged.
            CastDispatcher.getLogger().w("Discarded message for unknown namespace '%s'", this.namespace);
        }
    }
}
