/*
 * Checks listener, looper and type through Preconditions.checkNotNull, each with its own message,
 * before building a ListenerHolder with the looper passed first.
 */
package unnamed;

import android.os.Looper;

public class ListenerHolderFactory {

  public static <L> ListenerHolder<L> createListenerHolder(L listener, Looper looper, String type) {
    Preconditions.checkNotNull(listener, "Listener must not be null");
    Preconditions.checkNotNull(looper, "Looper must not be null");
    Preconditions.checkNotNull(type, "Listener type must not be null");
    return new ListenerHolder<>(looper, listener, type);
  }
}
