package unnamed;

// Stand-in for the Play services measurement flag view that FlagsProvider reads (no served library
// exposes it under this name).
public interface Flags {
    boolean isEnabled();

    boolean isAltEnabled();
}
