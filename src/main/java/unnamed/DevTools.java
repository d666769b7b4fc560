package unnamed;

import android.app.Application;
import android.os.Build;

/** Debug output at start-up (only while Logger2 is enabled). */
public class DevTools {
    public static void logApplicationInfo(Application application) {
        Logger2.log("Application " + application.getPackageName() + " on SDK " + Build.VERSION.SDK_INT
                + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")");
    }
}
