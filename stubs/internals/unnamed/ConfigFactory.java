package unnamed;

import android.net.Uri;

// Stand-in for Play services' internal phenotype flag factory (no served library exposes it under
// this name); members its callers use.
public final class ConfigFactory {
    public final Uri namespace;

    public ConfigFactory(Uri namespace) {
        this.namespace = namespace;
    }

    public ConfigFlag<Boolean> createFlag(String name, boolean defaultValue) {
        return new ConfigFlag<>(name, defaultValue);
    }

    public ConfigFlag<Long> createLong(String name, long defaultValue) {
        return new ConfigFlag<>(name, defaultValue);
    }

    // The flag classes name the same definitions differently.
    public ConfigFlag<Boolean> createBoolean(String name, boolean defaultValue) {
        return createFlag(name, defaultValue);
    }

    public ConfigFlag<Boolean> createBooleanFlag(String name, boolean defaultValue) {
        return createFlag(name, defaultValue);
    }

    public ConfigFlag<Boolean> getBooleanFlag(String name, boolean defaultValue) {
        return createFlag(name, defaultValue);
    }

    public ConfigFlag<Long> createLongFlag(String name, long defaultValue) {
        return createLong(name, defaultValue);
    }

    public ConfigFlag<Long> defineLong(String name, long defaultValue) {
        return createLong(name, defaultValue);
    }
}
