/*
 * Each widget and notification layout is built as RemoteViews, given a play-button image and
 * applied into a FrameLayout, and must contain an image view. Then every menu resource held as a
 * public field of MenuIds is inflated under AppTheme and must have a titled first item. Finally,
 * the equalizer menu's switch item must carry an action view that holds the toolbar switch.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The widget and notification layouts work as RemoteViews, and every menu the code names inflates with its items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteViewsAndMenusTest {

    @Test
    public void widgetAndNotificationLayoutsWorkAsRemoteViews() {
        Application app = RuntimeEnvironment.getApplication();
        int[] layouts = {LayoutIds.widget, LayoutIds.widget_full, LayoutIds.widget_thin,
                Layouts.notification_mini, Layouts.notification_mini_emui, Layouts.notification_mini_miui,
                Layouts.notification_large, Layouts.notification_large_emui, Layouts.notification_large_miui};
        for (int layout : layouts) {
            // apply inflates the layout, and RemoteViews refuses view classes not marked for
            // remote use. A layout that would fail in a widget or notification therefore fails
            // here.
            RemoteViews views = new RemoteViews(app.getPackageName(), layout);
            // The action runs during apply, so a play view that cannot take an image resource
            // makes apply throw.
            views.setImageViewResource(ViewIds.play, DrawableRes.widget_play);
            View view = views.apply(app, new FrameLayout(app));
            assertNotNull(view.findViewById(ViewIds.image));
        }
    }

    @Test
    public void everyMenuInflatesWithItsItems() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), StyleIds.AppTheme);
        // getFields gives the public fields; each is read as a static int menu resource id.
        for (Field field : MenuIds.class.getFields()) {
            Menu menu = new MenuBuilder(context);
            new SupportMenuInflater(context).inflate(field.getInt(null), menu);
            // getItem(0) throws for an empty menu, so a menu with no items fails as well as one
            // whose first item has no title.
            assertNotNull(field.getName(), menu.getItem(0).getTitle());
        }
        Menu eq = new MenuBuilder(context);
        new SupportMenuInflater(context).inflate(MenuIds.eq_menu, eq);
        // The eq_switch item must bring its action view with it, and that view must contain the
        // toolbar switch.
        assertNotNull(eq.findItem(ViewIds.eq_switch).getActionView().findViewById(ViewIds.toolbar_switch));
    }
}
