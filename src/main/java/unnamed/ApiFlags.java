/*
 * Gives static access to a shared ApiConfig: isEnabled reads it through the replaceable static
 * instance, whose provider goes through Providers.memoize and defaults to a DefaultApiConfig.
 */
package unnamed;

public final class ApiFlags
    implements Provider {

  public static ApiFlags instance = new ApiFlags();
  public final Provider<ApiConfig> provider;

  public static boolean isEnabled() {
    return ((ApiConfig) instance.get()).isEnabled();
  }

  @Override
  public final Object get() {
    return provider.get();
  }

  public ApiFlags(Provider<ApiConfig> provider1) {
    provider = Providers.memoize(provider1);
  }

  public ApiFlags() {
    this(Providers.memoizeInstance(new DefaultApiConfig()));
  }
}
