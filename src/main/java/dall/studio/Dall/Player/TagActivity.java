/*
 * Base for tag-editing screens: it sets the edit-tags title, closes on the home button, and hides
 * the cast option. It also offers null-checked show and hide helpers for a subclass-set FAB, a
 * writer for jaudiotagger fields, and recursive tinting of text inputs under the dark theme.
 */
package dall.studio.Dall.Player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import unnamed.Logger2;
import unnamed.StringRes;
import unnamed.ThemeTints;

public abstract class TagActivity extends MusicActivity {
    public FloatingActionButton fab;

    public final void showFab() {
        if (fab != null) {
            fab.show();
        }
    }

    public final void hideFab() {
        if (fab != null) {
            fab.hide();
        }
    }

    public final void writeTag(Tag header, FieldKey key, String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                // An empty value overwrites only a field that exists and holds non-empty text; a
                // field that is missing or already blank is left alone.
                if (header.hasField(key) && !TextUtils.isEmpty(header.getFirst(key))) {
                    header.setField(key, value);
                }
            } else if (header.hasField(key)) {
                header.setField(key, value);
            } else {
                header.addField(key, value);
            }
        } catch (Throwable e) {
            // Any failure is logged and swallowed, so the caller continues with whatever state the
            // tag was left in.
            Logger2.logError(e);
        }
    }

    @Override
    public boolean isCastEnabled() {
        return false;
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setTitle(StringRes.edit_tags);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so no selection reaches the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public final void tintViews(View view) {
        // On a light theme nothing is tinted; otherwise each matching view is tinted and its
        // children are visited depth-first.
        if (view != null && isDarkTheme()) {
            if (view instanceof EditText) {
                ThemeTints.tintEditText((EditText) view);
            } else if (view instanceof TextInputLayout) {
                ThemeTints.tintTextInputLayout((TextInputLayout) view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0, j = viewGroup.getChildCount(); i < j; i++) {
                    tintViews(viewGroup.getChildAt(i));
                }
            }
        }
    }
}
