/*
 * Configures the app: disables Logger2 and supplies a MusicMigrator component, the default
 * analytics provider and cast support.
 */
package dall.studio.Dall.Player;

import unnamed.AnalyticsProvider;
import unnamed.ContextReadyListener;
import unnamed.DefaultAnalyticsProvider;
import unnamed.Logger2;
import unnamed.MusicMigrator;

public class MainApplication extends BaseApplication {
    @Override
    public ContextReadyListener getComponent() {
        return new MusicMigrator();
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate() so that base setup already runs with logging off.
        Logger2.enabled = false;
        super.onCreate();
    }

    @Override
    public AnalyticsProvider getAnalytics() {
        return new DefaultAnalyticsProvider();
    }

    @Override
    public boolean isCastSupported() {
        return true;
    }
}
