/*
 * Process-wide source of ConfigFlags: the static instance wraps a provider of a ConfigFlagsImpl,
 * get delegates to that wrapped provider, and isFeatureEnabled reads the enabled flag through the
 * instance.
 */
package unnamed;

public final class ConfigProvider implements Provider {

	public static ConfigProvider instance = new ConfigProvider();

	public final Provider<ConfigFlags> provider;

	public ConfigProvider(Provider<ConfigFlags> provider) {
		this.provider = Providers.wrap(provider);
	}

	public ConfigProvider() {
		this(Providers.of(new ConfigFlagsImpl()));
	}

	public static boolean isFeatureEnabled() {
		return ((ConfigFlags) instance.get()).isEnabled();
	}

	@Override
	public final Object get() {
		return provider.get();
	}
}
