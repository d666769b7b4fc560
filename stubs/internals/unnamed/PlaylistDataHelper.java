// Stand-in for the cast internal device-controller client state that its runnables update (zz-named in cast 18.1.0,
// not public); members its callers use.
package unnamed;

import com.google.android.gms.cast.internal.zzu;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDataHelper {
    /** What the client holds until it is released; release clears it. */
    public Object handle;
    /** What the client hands to its service. */
    public Object data;

    private final List<PlaylistItem> items = new ArrayList<>();
    private final List<Object> pending = new ArrayList<>();
    private PlaylistConstants state = PlaylistConstants.DEFAULT;
    private zzu status;

    /** Keeps the latest device status. */
    public static void applyInfo(PlaylistDataHelper helper, zzu info) {
        helper.status = info;
    }

    public static void resetStatus(PlaylistDataHelper helper) {
        helper.status = null;
    }

    public static void setState(PlaylistDataHelper helper, PlaylistConstants state) {
        helper.state = state;
    }

    /** The live list of listeners. */
    public static List<PlaylistItem> getItems(PlaylistDataHelper helper) {
        return helper.items;
    }

    public static void clearPending(PlaylistDataHelper helper) {
        helper.pending.clear();
    }

    /** Drops the handle if the helper still holds that one. */
    public static void release(PlaylistDataHelper helper, Object handle) {
        if (helper.handle == handle) {
            helper.handle = null;
        }
    }
}
