/*
 * A Handler that forwards each message to a MessageListener held only through a weak reference, so
 * the handler does not keep the listener reachable. Once the listener has been collected, incoming
 * messages are dropped without any action.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Uses a weak reference to avoid memory leaks in the handler.
 */
public class WeakHandler extends Handler {
    public final WeakReference<MessageListener> listenerRef;

    public interface MessageListener {
        void handleMessage(Message msg);
    }

    public WeakHandler(MessageListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        // Read once into a local so that the null check and the call use the same object.
        MessageListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.handleMessage(msg);
        }
    }
}
