/*
 * Runnable that binds a PlaylistHost to an index. When run, it resets the host helper's status and
 * sets its state to DEFAULT, passes the index to update on every item, then calls clearPending and
 * release in that order.
 */
package unnamed;

import java.util.List;

public final class PlaylistRefreshTask implements Runnable {
    public final PlaylistHost host;
    public final int index;

    @Override
    public final void run() {
        PlaylistHost host = this.host;
        int index = this.index;
        PlaylistDataHelper.resetStatus(host.helper);
        PlaylistDataHelper.setState(host.helper, PlaylistConstants.DEFAULT);
        // The unchecked cast assumes getItems holds only PlaylistItem elements.
        for (PlaylistItem item : (List<PlaylistItem>) PlaylistDataHelper.getItems(host.helper)) {
            item.update(index);
        }
        PlaylistDataHelper.clearPending(host.helper);
        PlaylistDataHelper helper = host.helper;
        PlaylistDataHelper.release(helper, helper.handle);
    }

    public PlaylistRefreshTask(PlaylistHost host, int index) {
        this.host = host;
        this.index = index;
    }
}
