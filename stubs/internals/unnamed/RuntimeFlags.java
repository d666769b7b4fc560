package unnamed;

// Stand-in for the Play services measurement flag view that RuntimeFlagSupplier reads (no served library exposes it
// under this name).
public interface RuntimeFlags {
    boolean isEnabled();
}
