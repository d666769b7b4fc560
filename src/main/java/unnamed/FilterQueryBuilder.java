/*
 * Builds a Filter typed to FilterQuery from a value and a search string.
 */
package unnamed;

public class FilterQueryBuilder {
    public static Filter<?> buildFilter(String value, String search) {
        return Filter.of(FilterQuery.build(value, search), FilterQuery.class);
    }
}
