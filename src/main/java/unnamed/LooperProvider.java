/*
 * A deprecated abstract Looper getter, plus two interfaces that only extend existing listener
 * types under new names.
 */
package unnamed;

import android.os.Looper;

import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

@Deprecated
public abstract class LooperProvider {

    public LooperProvider() { }

    public abstract Looper getLooper();

    @Deprecated
    public interface CallbackSet extends OnConnectionFailedListener { }

    @Deprecated
    public interface ListenerSet extends ServiceCallbacks { }
}
