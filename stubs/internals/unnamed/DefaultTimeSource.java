package unnamed;

// Stand-in for the Play services default behind TimeSourceProvider (no served library exposes it
// under this name): the wall clock.
public final class DefaultTimeSource implements TimeSource {
    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
