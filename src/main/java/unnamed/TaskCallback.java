package unnamed;

/**
 * Told once a playlist task has finished its work.
 */
public interface TaskCallback {
    void onComplete();
}
