// Stand-in for the IBundleReceiver AIDL interface (zz-named, no served library exposes it); members its callers use.
package unnamed;

import android.os.Bundle;
import android.os.IInterface;

public interface BundleReceiver extends IInterface {
    void onBundleReceived(Bundle bundle);
}
