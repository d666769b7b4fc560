/*
 * Callback pair receiving a position update and an event carrying a progress value, a maximum and
 * an object.
 */
package unnamed;

public interface ProgressListener {
    void onPositionChanged(long pos);
    void onEvent(long progress, int max, Object obj);
}
