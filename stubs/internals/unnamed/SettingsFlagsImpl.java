package unnamed;

// Stand-in for the Play services measurement default behind SettingsProvider (no served library exposes it under
// this name); the flag defaults to off.
public final class SettingsFlagsImpl implements SettingsFlags {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
