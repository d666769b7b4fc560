// Stand-in for the cast internal client listener that posts the status and refresh runnables (zz-named in cast
// 18.1.0); members its callers use. Its callers name the client state it works on dataHelper and helper: both are
// the one helper.
package unnamed;

public class PlaylistHost {
    public final PlaylistDataHelper helper;
    public final PlaylistDataHelper dataHelper;

    public PlaylistHost(PlaylistDataHelper helper) {
        this.helper = helper;
        this.dataHelper = helper;
    }
}
