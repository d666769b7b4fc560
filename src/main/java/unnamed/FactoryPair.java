package unnamed;

/**
 * Holds a Registerer and a ResultHandler for Api.b as one pair.
 */
public final class FactoryPair {

    public final Registerer<Api.b, ?> leftFactory;
    public final ResultHandler<Api.b, ?> rightFactory;

    public FactoryPair(Registerer<Api.b, ?> leftFactory, ResultHandler<Api.b, ?> rightFactory) {
        this.leftFactory = leftFactory;
        this.rightFactory = rightFactory;
    }
}
