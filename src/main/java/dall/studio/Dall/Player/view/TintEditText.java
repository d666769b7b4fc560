/*
 * An edit text that, after setTinted, gives its focused background the theme accent colour each
 * time its drawable state is refreshed.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import unnamed.ThemeUtils2;

public class TintEditText extends AppCompatEditText {

    public boolean tinted;

    public TintEditText(Context context) {
        super(context);
    }

    public TintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        // An unfocused or untinted field keeps its current background, along with any filter it
        // already has.
        if (tinted && isFocused()) {
            Drawable background = getBackground();
            if (background != null) {
                // The accent is looked up on each refresh rather than cached.
                background.setColorFilter(ThemeUtils2.getAccentColor(getContext()),
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void setTinted() {
        // Nothing redraws here; the flag takes effect at the next drawable state refresh.
        tinted = true;
    }
}
