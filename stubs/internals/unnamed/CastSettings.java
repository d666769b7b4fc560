// Stand-in for the Cast API options (com.google.android.gms.cast.Cast.CastOptions keeps these fields
// package-private); members its callers use.
package unnamed;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

public final class CastSettings {
    private CastSettings() {
    }

    public static final class CastOptionsBuilder {
        public CastDevice castDevice;
        public Cast.Listener listener;
        public int configuration;
    }
}
