package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/** Every layout and menu the code names inflates in the app's theme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

    private static List<String> inflateAll(Class<?> holder, ContextThemeWrapper context) throws Exception {
        List<String> failures = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Field field : holder.getFields()) {
            int id = field.getInt(null);
            FrameLayout parent = new FrameLayout(context);
            try {
                // <merge> layouts (fast_scroller, playback, timer_picker) inflate into their parent.
                boolean merge = isMerge(context, id);
                View view = merge ? inflater.inflate(id, parent, true) : inflater.inflate(id, parent, false);
                assertNotNull(view);
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failures.add(field.getName() + ": " + cause);
            }
        }
        return failures;
    }

    private static boolean isMerge(ContextThemeWrapper context, int id) throws Exception {
        XmlResourceParser parser = context.getResources().getLayout(id);
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
        }
        return "merge".equals(parser.getName());
    }

    @Test
    public void everyLayoutInflatesInTheAppTheme() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), StyleIds.AppTheme);
        List<String> failures = inflateAll(LayoutIds.class, context);
        failures.addAll(inflateAll(Layouts.class, context));
        assertEquals(failures.toString(), 0, failures.size());
    }

    @Test
    public void widgetAndNotificationLayoutsWorkAsRemoteViews() {
        Application app = RuntimeEnvironment.getApplication();
        int[] layouts = {LayoutIds.widget, LayoutIds.widget_full, LayoutIds.widget_thin,
                Layouts.notification_mini, Layouts.notification_mini_emui, Layouts.notification_mini_miui,
                Layouts.notification_large, Layouts.notification_large_emui, Layouts.notification_large_miui};
        for (int layout : layouts) {
            RemoteViews views = new RemoteViews(app.getPackageName(), layout);
            views.setImageViewResource(ViewIds.play, DrawableRes.widget_play);
            View view = views.apply(app, new FrameLayout(app));
            assertNotNull(view.findViewById(ViewIds.image));
        }
    }

    @Test
    public void everyMenuInflatesWithItsItems() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), StyleIds.AppTheme);
        for (Field field : MenuIds.class.getFields()) {
            Menu menu = new MenuBuilder(context);
            new SupportMenuInflater(context).inflate(field.getInt(null), menu);
            assertNotNull(field.getName(), menu.getItem(0).getTitle());
        }
        Menu eq = new MenuBuilder(context);
        new SupportMenuInflater(context).inflate(MenuIds.eq_menu, eq);
        assertNotNull(eq.findItem(ViewIds.eq_switch).getActionView().findViewById(ViewIds.toolbar_switch));
    }
}
