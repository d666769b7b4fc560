package unnamed;

// Stand-in for Play services' internal phenotype flag (no served library exposes it under this
// name); members its callers use. With no configured value, a flag reads as its default.
public final class ConfigFlag<T> {
    public final String name;
    private final T defaultValue;

    ConfigFlag(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T get() {
        return defaultValue;
    }

    public T getValue() {
        return get();
    }
}
