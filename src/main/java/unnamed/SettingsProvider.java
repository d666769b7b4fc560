/*
 * Process-wide source of SettingsFlags: the static instance wraps a provider of a
 * SettingsFlagsImpl, get delegates to that wrapped provider, and isFeatureEnabled reads the
 * enabled flag through the instance.
 */
package unnamed;

public final class SettingsProvider implements Provider {

	public static SettingsProvider instance = new SettingsProvider();

	public final Provider<SettingsFlags> provider;

	public SettingsProvider(Provider<SettingsFlags> provider) {
		this.provider = Providers.wrap(provider);
	}

	public SettingsProvider() {
		this(Providers.of(new SettingsFlagsImpl()));
	}

	public static boolean isFeatureEnabled() {
		return ((SettingsFlags) instance.get()).isEnabled();
	}

	@Override
	public final Object get() {
		return provider.get();
	}
}
