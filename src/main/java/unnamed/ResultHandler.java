package unnamed;

/**
 * Holds the callback given at construction; subclasses implement dispatch.
 */
public abstract class ResultHandler<A extends hx.b, L> {
    public final zx.a<L> callback;

    public ResultHandler(zx.a<L> callback) {
        this.callback = callback;
    }

    public zx.a<L> getCallback() {
        return callback;
    }

    public abstract void dispatch(A api, ub1<Boolean> taskCompletionSource);
}
