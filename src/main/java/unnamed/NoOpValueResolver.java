/*
 * A StringMerger that ignores both of its arguments and always returns null. One shared INSTANCE
 * is provided.
 */
package unnamed;

public final class NoOpValueResolver
        implements StringMerger {

    public static final StringMerger INSTANCE =
            new NoOpValueResolver();

    @Override
    public final String merge(
            String existing,
            String update) {
        return null;
    }
}
