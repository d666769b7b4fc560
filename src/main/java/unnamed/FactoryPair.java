package unnamed;

import com.google.android.gms.common.api.Api;

/**
 * Holds a Registerer and a ResultHandler for Api.Client as one pair.
 */
public final class FactoryPair {

    public final Registerer<Api.Client, ?> leftFactory;
    public final ResultHandler<Api.Client, ?> rightFactory;

    public FactoryPair(Registerer<Api.Client, ?> leftFactory, ResultHandler<Api.Client, ?> rightFactory) {
        this.leftFactory = leftFactory;
        this.rightFactory = rightFactory;
    }
}
