/*
 * Keeps a synchronized list of ProgressListener2 objects and, on notifyTimeout, calls
 * onTimeout(2002) on each. The loop holds the list's own lock, as a synchronizedList requires for
 * iteration, so concurrent adds wait until it ends. getListeners returns the live list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListenerRegistry2 extends BaseListener {
    public final List<ProgressListener2> listeners;

    @Override
    public void notifyTimeout() {
        synchronized (listeners) {
            for (ProgressListener2 listener : listeners) {
                listener.onTimeout(2002);
            }
        }
    }

    public final void addListener(ProgressListener2 progressListener) {
        listeners.add(progressListener);
    }

    public final List<ProgressListener2> getListeners() {
        return listeners;
    }

    public ListenerRegistry2(String str, String str2, String str3) {
        super(str, str2, null);
        listeners = Collections.synchronizedList(new ArrayList<>());
    }
}
