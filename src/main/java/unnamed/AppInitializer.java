package unnamed;

/**
 * Start-up of the crash-reporting backend, which installs its own default uncaught-exception
 * handler before BaseApplication adds its filter. That backend is not part of this build.
 */
public class AppInitializer {
    public static void initialize() {
    }
}
