// Stand-in for the cast internal client's result and message types as CastController names them; each is the
// Cast API's public type (com.google.android.gms.cast.Cast) under the tree's name.
package unnamed;

import com.google.android.gms.cast.Cast;

public final class CastProtocol {
    private CastProtocol() {
    }

    public interface LaunchResult extends Cast.ApplicationConnectionResult {
    }

    public interface Message extends Cast.MessageReceivedCallback {
    }
}
