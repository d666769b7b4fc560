/*
 * Answers whether two consent-state settings are on by reading boolean config flags that are built
 * once, in a static block, from a single namespace. Both flags default to false, and each query
 * reads its flag's current value when called.
 */
package unnamed;

public final class ConsentStateFlags implements ConsentStateSource {
    public static final ConfigFlag<Boolean> consentStateDevFlag;
    public static final ConfigFlag<Boolean> consentStateFlag;

    static {
        // Both flags come from this one factory, so they share its namespace and differ only by
        // key.
        ConfigFactory configFactory = new ConfigFactory(ConfigNamespaces.forNamespace("com.google.android.gms.measurement"));
        consentStateDevFlag = configFactory.getBooleanFlag("measurement.client.consent_state_v1.dev", false);
        consentStateFlag = configFactory.getBooleanFlag("measurement.service.consent_state_v1", false);
    }

    @Override
    public final boolean isConsentDevEnabled() {
        return consentStateDevFlag.get().booleanValue();
    }

    @Override
    public final boolean isConsentEnabled() {
        return consentStateFlag.get().booleanValue();
    }
}
