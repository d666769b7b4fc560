/*
 * Exposes two boolean flags through a shared static instance. isEnabled and isSupported each call
 * get(), which forwards to the wrapped provider, then read a different flag (auto-play, shuffle)
 * from the returned BooleanFlagProvider.
 */
package unnamed;

public final class CastConfigHolder implements Provider {
	public static CastConfigHolder instance = new CastConfigHolder();
	public final Provider<BooleanFlagProvider> provider;

	public CastConfigHolder(Provider<BooleanFlagProvider> delegate) {
		this.provider = Providers.checked(delegate);
	}

	static public boolean isEnabled() {
		return ((BooleanFlagProvider) instance.get()).isAutoPlayEnabled();
	}

	static public boolean isSupported() {
		return ((BooleanFlagProvider) instance.get()).isShuffleEnabled();
	}

	/**
	 * The default instance wraps a MeasurementFlags object via Providers.of.
	 */
	public CastConfigHolder() {
		this(Providers.of(new MeasurementFlags()));
	}

	@Override
	public final Object get() {
		return this.provider.get();
	}
}
