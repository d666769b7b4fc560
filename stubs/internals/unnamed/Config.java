package unnamed;

// Stand-in for the Play services measurement flag view that ConfigHolder2 reads (no served library exposes it
// under this name).
public interface Config {
    boolean isEnabled();
}
