// Stand-in for the cast internal per-namespace message channel (zz-named in cast 18.1.0); members its callers use.
package unnamed;

public final class CastChannel {
    private CastChannel() {
    }

    public interface Listener {
        void onMessage(String sessionId, String namespace, String message);
    }
}
