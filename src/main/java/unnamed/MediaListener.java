package unnamed;

/**
 * Listener for receiving events from media list
 *
 */
public interface MediaListener {

    /**
     * Added and removed events use different event types.
     */
    void onItemAdded(ProgressEvent event);

    void onItemRemoved(PlaybackEvent event);

}
