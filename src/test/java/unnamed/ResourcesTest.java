/*
 * Each test reads the public int fields of the id-holder classes by reflection and resolves them
 * as resource ids. Layouts go through an AppCompatActivity's inflater, with failures gathered into
 * one list. The AppTheme_ styles go through obtainStyledAttributes, and drawables through
 * Context.getDrawable.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's resources as the id holders name them: every layout inflates in the app's default theme, the 20 colour
 * themes carry distinct names (the default "Tuna" among them) and the theme attributes the code reads, and every
 * drawable the code names loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflatesInTheAppTheme() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before create(), so the activity is created and its inflater set up
        // under the Tuna theme.
        controller.get().setTheme(StyleIds.AppTheme_Tuna);
        AppCompatActivity activity = controller.create().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Failures are collected instead of asserted one by one, so a single run reports every
        // broken layout together with its cause.
        List<String> failed = new ArrayList<>();
        for (Class<?> holder : new Class<?>[]{LayoutIds.class, Layouts.class}) {
            for (Field f : holder.getFields()) {
                FrameLayout parent = new FrameLayout(activity);
                try {
                    inflater.inflate(f.getInt(null), parent, true);
                    // With attachToRoot true, the inflated views are added to parent; a layout
                    // that adds no child is recorded as empty.
                    if (parent.getChildCount() == 0) failed.add(f.getName() + ": empty");
                } catch (RuntimeException e) {
                    Throwable cause = e;
                    while (cause.getCause() != null) cause = cause.getCause();
                    failed.add(f.getName() + ": " + cause);
                }
            }
        }
        // Comparing with "[]" puts the full list of names and causes into the failure message.
        assertEquals("[]", failed.toString());
    }

    @Test
    public void themesCarryNamesAndColours() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Set<String> names = new HashSet<>();
        for (Field f : StyleIds.class.getFields()) {
            // Only AppTheme_ styles are checked, and AppTheme_Light is left out, so the count of
            // 20 covers the remaining ones.
            if (!f.getName().startsWith("AppTheme_") || f.getName().equals("AppTheme_Light")) continue;
            // The attribute order fixes the indices read below: 0 name, 1 colorPrimary, 2
            // cardBackground, 3 popupBackground.
            TypedArray a = new ContextThemeWrapper(app, f.getInt(null)).getTheme().obtainStyledAttributes(new int[]{
                    AttrRes.name, AttrRes.colorPrimary, AttrRes.cardBackground, AttrRes.popupBackground});
            names.add(a.getString(0));
            // colorPrimary and cardBackground only need some value, while popupBackground must
            // resolve to a resource id; the field name labels the failure.
            assertTrue(f.getName(), a.hasValue(1) && a.hasValue(2) && a.getResourceId(3, 0) != 0);
            a.recycle();
        }
        // Names go into a set, so a repeated name counts once and the total falls short of 20
        // unless every checked theme is named differently.
        assertEquals(20, names.size());
        assertTrue(names.contains("Tuna"));
    }

    @Test
    public void everyNamedDrawableLoads() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), StyleIds.AppTheme_Tuna);
        for (Class<?> holder : new Class<?>[]{DrawableRes.class, DrawableIds.class}) {
            for (Field f : holder.getFields()) {
                // getDrawable throws for an id it cannot load; assertNotNull, labelled with the
                // field name, catches a null result.
                assertNotNull(f.getName(), context.getDrawable(f.getInt(null)));
            }
        }
    }
}
