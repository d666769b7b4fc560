package unnamed;

/** Playback state change sent to the service's listeners, with the position in ms. */
public class ProgressEvent {
    public PlaybackState state;
    public long position;

    public ProgressEvent(PlaybackState state, long position) {
        this.state = state;
        this.position = position;
    }
}
