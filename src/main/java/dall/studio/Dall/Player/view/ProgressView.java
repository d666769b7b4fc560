/*
 * Fills a bar from the left edge in proportion to progress over max, drawn over a background
 * colour taken from the ProgressView styleable attributes. setMax and setProgress only store
 * values. Only setProgress requests a redraw, so a new max takes effect at the next redraw.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import unnamed.AttrRes;
import unnamed.AppUtils;
import unnamed.StyleableAttrs;
import unnamed.ThemeUtils2;

public class ProgressView
        extends View {
    public final Paint foregroundPaint;
    public int max;
    public int progress;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The fill uses the custom accent when a custom theme is on, and the theme's colorAccent
        // otherwise.
        int i = ThemeUtils2.isCustomThemeEnabled(context) ? ThemeUtils2.getAccentColor(context) : AppUtils.getThemeAttrValue(context, AttrRes.colorAccent);
        TypedArray localTypedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.ProgressView);
        // Falls back to the fixed default colour when the attribute is not set; the typed array is
        // recycled right after it is read.
        setBackgroundColor(localTypedArray.getColor(StyleableAttrs.ProgressView_background_color, -3355444));
        localTypedArray.recycle();
        this.foregroundPaint = new Paint();
        this.foregroundPaint.setColor(i);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int i = getWidth();
        int j = getHeight();
        // The ratio is capped at 1 but not floored. The width is rounded: progress 30 of max 120
        // on a 200px view gives 0.25*200+0.5, which truncates to 50.
        float f = (float) this.progress / this.max;
        if (f > 1.0F)
            f = 1.0F;
        int k = (int) (f * i + 0.5D);
        canvas.drawRect(0.0F, 0.0F, k, j, this.foregroundPaint);
    }

    public void setForegroundColor(int color) {
        this.foregroundPaint.setColor(color);
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
