package unnamed;

import android.os.Looper;

/**
 * Deprecated. Subclasses supply the Looper through getLooper.
 */
@Deprecated
public abstract class LooperProvider {

    public LooperProvider() { }

    public abstract Looper getLooper();

    @Deprecated
    public interface CallbackSet extends ConnectionListener { }

    @Deprecated
    public interface ListenerSet extends ServiceCallbacks { }
}
