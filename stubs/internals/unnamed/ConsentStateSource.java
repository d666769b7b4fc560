package unnamed;

// Stand-in for the Play services measurement flag view that ConsentStateFlags implements (no served
// library exposes it under this name).
public interface ConsentStateSource {
    boolean isConsentDevEnabled();

    boolean isConsentEnabled();
}
