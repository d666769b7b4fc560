package unnamed;

/** Switch for the debug tooling; BaseApplication turns it off when logging is on. */
public class DebugTools {
    private static final DebugTools INSTANCE = new DebugTools();

    public boolean enabled;

    public static DebugTools getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
