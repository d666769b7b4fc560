/*
 * Builds the settings screen's layout in code and places SettingsFragment in it. setupContent
 * stacks a zero-height status spacer, a toolbar and a content frame in a vertical column, tinting
 * the first two with the theme's primary color. getDefaultNavItemId names the settings item, and
 * the toolbar's home button closes the screen.
 */
package dall.studio.Dall.Player;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import dall.studio.Dall.Player.fragment.SettingsFragment;

import unnamed.AppUtils;
import unnamed.AttrRes;
import unnamed.ViewIds;

/**
 * Hosts SettingsFragment, reached from the drawer's settings item. The fragment is a platform
 * PreferenceFragment, so it goes through the platform fragment manager.
 */
public class SettingsActivity extends MusicActivity {

    @Override
    public void setupContent(Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int primaryColor = AppUtils.getThemeAttrValue(this, AttrRes.colorPrimary);
        // Sized to the status bar by setupViews.
        View statusPadding = new View(this);
        statusPadding.setId(ViewIds.status_padding);
        statusPadding.setBackgroundColor(primaryColor);
        // Height starts at 0, so the spacer takes no room until it is resized.
        root.addView(statusPadding, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        Toolbar toolbar = new Toolbar(this);
        toolbar.setId(ViewIds.toolbar);
        toolbar.setBackgroundColor(primaryColor);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(this);
        content.setId(ViewIds.content);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The frame with id ViewIds.content must be in the content view before the fragment
        // transaction below runs, or the replace has no container to fill.
        setContentView(root);

        // After recreation the platform fragment manager restores the fragment on its own, so
        // replacing again would stack a second instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(ViewIds.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public int getDefaultNavItemId() {
        return ViewIds.settings;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up button; finishing returns to the screen below
        // instead of starting a new one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
