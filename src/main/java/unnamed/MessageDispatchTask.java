/*
 * A Runnable that delivers one status update to CastDispatcher.handleStatusUpdate on whatever
 * thread executes it.
 */
package unnamed;

import com.google.android.gms.cast.internal.zzu;

/**
 * Hands a status update to the dispatcher.
 */
public final class MessageDispatchTask implements Runnable {
    public final CastDispatcher owner;
    public final zzu payload;

    public MessageDispatchTask(CastListenerImpl listener, CastDispatcher dispatcher, zzu update) {
        this.owner = dispatcher;
        this.payload = update;
    }

    @Override
    public final void run() {
        CastDispatcher.handleStatusUpdate(this.owner, this.payload);
    }
}
