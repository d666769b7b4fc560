package unnamed;

import android.app.Activity;

/**
 * Per-activity helper the application may hand out (BaseApplication.getServiceHelper); MainActivity
 * attaches it while it lives. This build provides none.
 */
public interface ServiceHelper {
    void attach(Activity activity);

    void detach();
}
