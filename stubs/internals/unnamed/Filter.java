// Stand-in for an internal filter that wraps a value tagged with its class (no served library exposes it); members its
// callers use.
package unnamed;

public final class Filter<T> {
    public final T value;
    public final Class<T> type;

    private Filter(T value, Class<T> type) {
        this.value = value;
        this.type = type;
    }

    public static <T> Filter<T> of(T value, Class<T> type) {
        return new Filter<>(value, type);
    }
}
