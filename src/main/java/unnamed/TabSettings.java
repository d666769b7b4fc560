package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The shown library tabs in their stored order (see TabStore): count is the tab type and maxCount
 * its title string.
 */
public class TabSettings {

    public static List<StateHolder> loadTabs(Context context) {
        List<StateHolder> tabs = new ArrayList<>();
        for (TabItem item : TabStore.loadTabs(context)) {
            if (item.checked) {
                StateHolder tab = new StateHolder();
                tab.count = (int) item.id;
                tab.maxCount = TabStore.getTitleRes(tab.count);
                tab.active = true;
                tabs.add(tab);
            }
        }
        return tabs;
    }
}
