package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The one tab configuration: stored order and visibility, repaired when the stored value is
 * incomplete, seen as shown tabs by the pager and drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TabSettingsTest {

    private static String types(List<TabItem> tabs) {
        StringBuilder sb = new StringBuilder();
        for (TabItem tab : tabs) sb.append(tab.id).append(tab.checked ? "" : "-");
        return sb.toString();
    }

    @Test
    public void storedOrderIsRepairedAndHiddenTabsLeaveThePager() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("401325", types(TabStore.loadTabs(context)));

        // Unknown and repeated types are dropped, missing ones come back shown at the end.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("tabs", "2:1,9:1,0:0,2:0,x").commit();
        List<TabItem> tabs = TabStore.loadTabs(context);
        assertEquals("20-4135", types(tabs));

        tabs.get(3).checked = false;
        TabStore.saveTabs(context, tabs);
        List<StateHolder> shown = TabSettings.loadTabs(context);
        assertEquals(4, shown.size());
        assertEquals(2, shown.get(0).count);
        assertEquals(StringRes.folders_uppercase, shown.get(0).maxCount);
        assertEquals(3, shown.get(2).count);
        for (StateHolder tab : shown) assertFalse(tab.count == 0 || tab.count == 1);
    }
}
