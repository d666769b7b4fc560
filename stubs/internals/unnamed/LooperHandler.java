// Stand-in for play-services-measurement's Handler subclass (zz-named in measurement 17.4.0); members its callers use.
package unnamed;

import android.os.Handler;
import android.os.Looper;

public class LooperHandler extends Handler {
    public LooperHandler(Looper looper) {
        super(looper);
    }
}
