/*
 * Tints an ImageView with a pressed color while a finger is down on it. The normal color comes
 * back on release, cancel, an outside touch, or when the finger moves off the view's bounds.
 * applyTintWithListener sets the drawable, normal tint, alpha and this listener in one step. Each
 * touch is then passed to an optional delegate, whose result is returned.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Tint touch listener for {@link ImageView}, can tint drawable on pressed and default state
 *
 */
@SuppressLint("ClickableViewAccessibility")
public class TintTouchListener implements View.OnTouchListener {

    public int normalColor;
    public int pressedColor;
    public View.OnTouchListener delegate;

    public Rect pressedBounds;

    public static void applyTint(ImageView btn, Drawable drawable, int normalColor, int pressedColor, boolean enabled) {
        applyTintWithListener(btn, drawable, normalColor, pressedColor, enabled, null);
    }

    public static void applyTintWithListener(ImageView btn, Drawable drawable, int normalColor, int pressedColor, boolean enabled, View.OnTouchListener l) {
        if (btn != null && drawable != null) {
            btn.setImageDrawable(drawable);
            btn.setColorFilter(normalColor);
            // A disabled button only drops to half alpha; the listener is still installed and
            // still tints on touch.
            btn.setAlpha(enabled ? 1f : 0.5f);
            btn.setOnTouchListener(new TintTouchListener(normalColor, pressedColor, l));
        }
    }

    public TintTouchListener(int normalColor, int pressedColor,
                             View.OnTouchListener delegate) {
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
        this.delegate = delegate;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final ImageView image = (ImageView) v;
        boolean res = false;

        if (image != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                image.setColorFilter(pressedColor);

                pressedBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL ||
                    event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                image.setColorFilter(normalColor);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Event x and y are relative to the view, so adding left and top maps them into
                // the same parent coordinates as pressedBounds; for example, left 100 and x 30
                // test 130. Once the finger leaves, the pressed tint does not return until the
                // next down.
                if (pressedBounds == null || !pressedBounds.contains(
                        v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY())) {
                    image.setColorFilter(normalColor);
                }
            }
        }

        if (delegate != null) {
            res = delegate.onTouch(v, event);
        }

        // With no delegate, the event is reported as not consumed.
        return res;
    }

}
