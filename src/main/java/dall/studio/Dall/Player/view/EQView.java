/*
 * Abstract base for an equalizer bar view. It holds an integer value with min and max bounds (0 to
 * 100 by default), a bar thickness, a scale color and three drawables read from a theme style, and
 * leaves drawing to subclasses. Attributes are read once during construction, and setValue
 * triggers a redraw.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import unnamed.IntBoundsListener;
import unnamed.AppUtils;
import unnamed.StyleIds;
import unnamed.StyleableAttrs;

public abstract class EQView extends View {

    public int value = 0;
    public int min = 0;
    public int max = 100;
    public int barSize, scaleColor;
    public Drawable buttonDrawable, barBackground, barSelectedBackground;
    public IntBoundsListener valueChangedListener;

    public EQView(Context context) {
        this(context, null);
    }

    public EQView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EQView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }
    /**
     * Reads in two stages. The view's own attributes give bar_size (6dp when absent) and a style
     * resource id (StyleIds.EQBarStyle when absent). That style is then resolved through the theme
     * for the button and bar drawables and the scale color, which is light gray by default.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.EQView);
        int style = a.getResourceId(StyleableAttrs.EQView_bar_style, StyleIds.EQBarStyle);

        barSize = a.getDimensionPixelSize(StyleableAttrs.EQView_bar_size, AppUtils.dipToPixelsInt(getResources(), 6));

        // Recycled before the variable is reused for the style lookup.
        a.recycle();

        a = context.getTheme().obtainStyledAttributes(style, StyleableAttrs.EQBarStyle);

        if (a != null) {
            buttonDrawable = a.getDrawable(StyleableAttrs.EQBarStyle_button_src);
            barBackground = a.getDrawable(StyleableAttrs.EQBarStyle_bar_background);
            barSelectedBackground = a.getDrawable(StyleableAttrs.EQBarStyle_bar_selected_background);
            scaleColor = a.getColor(StyleableAttrs.EQBarStyle_scale_color, Color.LTGRAY);

            a.recycle();
        }
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getValue() {
        return value;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setOnValueChangedListener(IntBoundsListener listener) {
        valueChangedListener = listener;
    }

    /**
     * Redraws only when the value actually changes. The value is stored as given, without clamping
     * to min and max, and valueChangedListener is not called here.
     */
    public void setValue(int value) {
        if (this.value != value) {
            this.value = value;
            invalidate();
        }
    }
}
