// Stand-in for the cast framework's ISessionProxy binder interface (zz-named in cast-framework 18.1.0, no served
// library exposes it); members its callers use.
package unnamed;

import android.os.Bundle;
import android.os.IInterface;

public interface SessionProxyInterface extends IInterface {
    CastRemoteObject getSessionWrapper();

    void start(Bundle options);

    void resume(Bundle options);

    void end(boolean stopCasting);

    long getSessionRemainingTimeMs();

    int getSupportedVersion();

    void onStarting(Bundle options);

    void onResuming(Bundle options);
}
