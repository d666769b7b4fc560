package unnamed;

import android.content.res.Configuration;

/**
 * A shown dialog that its host activity tells about configuration changes.
 */
public interface DialogCallbacks {

    void onConfigurationChanged(Configuration configuration);
}
