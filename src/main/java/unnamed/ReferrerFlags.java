/*
 * Exposes a measurement config flag for the delayed install-referrer API. The static initializer
 * registers a boolean flag defaulting to false and a long flag defaulting to 0 in the measurement
 * namespace; only the boolean is kept, and isDelayedInstallReferrerEnabled reads its current
 * value.
 */
package unnamed;

public final class ReferrerFlags implements DelayedReferrerFlags {
    public static final ConfigFlag<Boolean> delayedReferrerFlag;

    static {
        ConfigFactory factory = new ConfigFactory(ConfigNamespaces.forPackage("com.google.android.gms.measurement"));
        delayedReferrerFlag = factory.createBooleanFlag("measurement.sdk.referrer.delayed_install_referrer_api", false);
        factory.createLongFlag("measurement.id.sdk.referrer.delayed_install_referrer_api", 0L);
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isDelayedInstallReferrerEnabled() {
        return delayedReferrerFlag.getValue().booleanValue();
    }
}
