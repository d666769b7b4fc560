/*
 * Converts the stored tab preference into a complete list of TabItem rows, and back again.
 * loadTabs parses the stored pairs, keeps each valid type once and fills in any missing types from
 * DEFAULT_ORDER. saveTabs writes a list back in its given order. createTab and getTitleRes give
 * each row its localized title.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Order and visibility of the six library tabs, kept in the "tabs" preference as
 * "type:shown" pairs in order, for example "4:1,0:1,1:0". Types missing from the stored value
 * are appended shown, in the default order.
 */
public class TabStore {
    /**
     * Its length also sizes the seen flags in loadTabs, so only types 0 to 5 are accepted from the
     * stored value.
     */
    public static final int[] DEFAULT_ORDER = {4, 0, 1, 3, 2, 5};

    /**
     * Any type outside 0 to 4, including 5, gets the playlists title.
     */
    public static int getTitleRes(int type) {
        switch (type) {
            case 0:
                return StringRes.albums_uppercase;
            case 1:
                return StringRes.artists_uppercase;
            case 2:
                return StringRes.folders_uppercase;
            case 3:
                return StringRes.genres;
            case 4:
                return StringRes.songs_uppercase;
            default:
                return StringRes.playlists;
        }
    }

    public static List<TabItem> loadTabs(Context context) {
        List<TabItem> tabs = new ArrayList<>();
        boolean[] seen = new boolean[DEFAULT_ORDER.length];
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("tabs", null);
        if (!TextUtils.isEmpty(stored)) {
            for (String entry : stored.split(",")) {
                String[] parts = entry.split(":");
                try {
                    int type = Integer.parseInt(parts[0]);
                    // The first entry for a type wins. For "4:1,4:0,9:1", songs is kept shown, the
                    // second 4 and the out-of-range 9 are dropped, then 0, 1, 3, 2 and 5 are
                    // appended shown.
                    if (type >= 0 && type < seen.length && !seen[type]) {
                        seen[type] = true;
                        // Only an explicit "0" hides a tab; "3" alone or "3:x" stays shown.
                        tabs.add(createTab(context, type, parts.length < 2 || !"0".equals(parts[1])));
                    }
                } catch (NumberFormatException ex) {
                    // An unparsable type, such as " 3" or the empty entry from ",,", is logged and
                    // that entry skipped.
                    Logger2.logError(ex);
                }
            }
        }
        for (int type : DEFAULT_ORDER) {
            if (!seen[type]) {
                tabs.add(createTab(context, type, true));
            }
        }
        return tabs;
    }

    /**
     * An empty list writes an empty string, which loadTabs treats as no value and so brings back
     * every tab, shown.
     */
    public static void saveTabs(Context context, List<TabItem> tabs) {
        StringBuilder value = new StringBuilder();
        for (TabItem tab : tabs) {
            if (value.length() > 0) value.append(',');
            value.append(tab.id).append(':').append(tab.checked ? 1 : 0);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("tabs", value.toString()).apply();
    }

    public static TabItem createTab(Context context, int type, boolean checked) {
        TabItem tab = new TabItem();
        tab.id = type;
        tab.title = context.getString(getTitleRes(type));
        tab.checked = checked;
        return tab;
    }
}
