package unnamed;

// Stand-in for the Play services measurement flag view that ReferrerFlags implements (no served
// library exposes it under this name); FlagsProvider reads it as Flags.
public interface DelayedReferrerFlags extends Flags {
    boolean isSupported();

    boolean isDelayedInstallReferrerEnabled();

    @Override
    default boolean isEnabled() {
        return isSupported();
    }

    @Override
    default boolean isAltEnabled() {
        return isDelayedInstallReferrerEnabled();
    }
}
