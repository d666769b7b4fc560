// Stand-in for an internal filter query of a value and a search string (no served library exposes it); members its
// callers use.
package unnamed;

public final class FilterQuery {
    public final String value;
    public final String search;

    private FilterQuery(String value, String search) {
        this.value = value;
        this.search = search;
    }

    public static FilterQuery build(String value, String search) {
        return new FilterQuery(value, search);
    }
}
