package unnamed;

// Stand-in for the Play services measurement flag view that SettingsProvider reads (no served library exposes it
// under this name).
public interface SettingsFlags {
    boolean isEnabled();
}
