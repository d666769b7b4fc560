/*
 * Gives static access to a Config flag: the shared instance forwards get() to a provider wrapped
 * by Providers.checked, by default one built from ConfigFactory2, and isEnabled reads the result.
 */
package unnamed;

public final class ConfigHolder2 implements Provider {
	public static ConfigHolder2 instance = new ConfigHolder2();
	public final Provider<Config> provider;

	public ConfigHolder2(Provider<Config> delegate) {
		this.provider = Providers.checked(delegate);
	}

	static public boolean isEnabled() {
		return ((Config) instance.get()).isEnabled();
	}

	public ConfigHolder2() {
		this(Providers.of(new ConfigFactory2()));
	}

	@Override
	public final Object get() {
		return this.provider.get();
	}
}
