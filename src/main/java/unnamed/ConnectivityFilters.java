/*
 * Holds one shared IntentFilter for the platform's connectivity-change broadcast.
 */
package unnamed;

import android.content.IntentFilter;

public interface ConnectivityFilters {
    public static final IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
}
