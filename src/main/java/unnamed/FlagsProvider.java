/*
 * Holds one shared, replaceable Flags source, by default a ReferrerFlags instance, and exposes its
 * two switches through static helpers that read the static instance on every call.
 */
package unnamed;

public final class FlagsProvider implements Provider<Flags> {
	public final Provider<Flags> provider;
	public static FlagsProvider instance = new FlagsProvider();

	public FlagsProvider() {
		this(Providers.ofInstance(new ReferrerFlags()));
	}

	public FlagsProvider(Provider<Flags> provider) {
		this.provider = Providers.wrap(provider);
	}

	public static boolean isEnabled() {
		return instance.get().isEnabled();
	}

	public static boolean isAltEnabled() {
		return instance.get().isAltEnabled();
	}

	@Override
	public final Flags get() {
		return provider.get();
	}
}
