package unnamed;

/**
 * A consumer for two values of generic types
 *
 */
public interface ValueConsumer<First, Second> {

    /**
     * Both values arrive in one call, and nothing is returned.
     */
    void accept(First first, Second second);

}
