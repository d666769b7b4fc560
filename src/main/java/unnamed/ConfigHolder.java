/*
 * Gives static access to configuration flags through a shared INSTANCE, which by default is built
 * around a DefaultConfigFlags provider. Each static getter asks INSTANCE for its current
 * ConfigFlags and reads one value from it. get passes straight to the delegate that Providers.wrap
 * returned, so the values come from whatever that delegate supplies at the time of the call.
 */
package unnamed;

public final class ConfigHolder implements Provider
{
    public final Provider<ConfigFlags> delegate;
    
    public static boolean isFeatureEnabled()
    {
        // The cast is needed because the class implements the raw Provider type, so get returns
        // Object.
        return ((ConfigFlags) INSTANCE.get()).isFeatureEnabled();
    }
    
    public ConfigHolder(Provider<ConfigFlags> delegate)
    {
        this.delegate = Providers.wrap(delegate);
    }
    
    public static double getDoubleValue()
    {
        return ((ConfigFlags) INSTANCE.get()).getDoubleValue();
    }
    
    public static long getLongValue()
    {
        return ((ConfigFlags) INSTANCE.get()).getLongValue();
    }
    
    public static long getLongValueAlt()
    {
        return ((ConfigFlags) INSTANCE.get()).getLongValueAlt();
    }
    
    public static String getStringValue()
    {
        return ((ConfigFlags) INSTANCE.get()).getStringValue();
    }
    
    /**
     * Public and not final, so the static getters read through whichever ConfigHolder is assigned
     * here.
     */
    public static ConfigHolder INSTANCE = new ConfigHolder();
    
    public ConfigHolder()
    {
        this(Providers.of(new DefaultConfigFlags()));
    }
    
    @Override
    public final Object get()
    {
        return delegate.get();
    }
}
