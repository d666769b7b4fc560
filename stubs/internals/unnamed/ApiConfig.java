package unnamed;

// Stand-in for the Play services measurement flag view that ApiFlags reads (no served library exposes it
// under this name).
public interface ApiConfig {
    boolean isEnabled();
}
