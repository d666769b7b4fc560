package unnamed;

// Stand-in for the Play services time view that TimeSourceProvider reads (no served library exposes
// it under this name).
public interface TimeSource {
    long now();
}
