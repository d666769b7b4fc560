/*
 * Draws a horizontal bar from EQView's min, max, value, barSize and drawables, and turns touches
 * into values. valueToX maps a value linearly onto a track inset by barSize at both ends. onDraw
 * paints the full track, then the filled part from the left end to the thumb, then the thumb.
 * onTouchEvent clamps the touch to the track and reverses the same mapping.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Horizontal effect-strength bar filled from the minimum; dragging sets it. While dragging the
 * listener's onLowerBound gets each value, on release onUpperBound gets the final one.
 */
public class EQHView extends EQView {

    public EQHView(Context context) {
        super(context);
    }

    public EQHView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EQHView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Example: width 200, no padding, barSize 10 gives a track from x=10 to x=190; with min 0, max
     * 100, value 50 maps to 10 + 50*180/100 = 100. The long cast keeps the product from
     * overflowing, and max == min returns the left end instead of dividing by zero.
     */
    private int valueToX(int v) {
        final int left = getPaddingLeft() + barSize;
        final int right = getWidth() - getPaddingRight() - barSize;
        if (max == min) {
            return left;
        }
        return left + (int) ((long) (v - min) * (right - left) / (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int cy = getHeight() / 2;
        final int half = Math.max(barSize / 2, 1);
        final int left = valueToX(min);
        final int right = valueToX(max);
        if (barBackground != null) {
            barBackground.setBounds(left, cy - half, right, cy + half);
            barBackground.draw(canvas);
        }
        // Value is clamped so the thumb stays on the track even when value lies outside min..max.
        final int x = valueToX(Math.max(min, Math.min(max, value)));
        if (barSelectedBackground != null) {
            barSelectedBackground.setBounds(left, cy - half, x, cy + half);
            barSelectedBackground.draw(canvas);
        }
        if (buttonDrawable != null) {
            // A drawable without an intrinsic size reports -1, so barSize is used as the half-size
            // instead.
            final int w = buttonDrawable.getIntrinsicWidth() > 0 ? buttonDrawable.getIntrinsicWidth() / 2 : barSize;
            final int h = buttonDrawable.getIntrinsicHeight() > 0 ? buttonDrawable.getIntrinsicHeight() / 2 : barSize;
            buttonDrawable.setBounds(x - w, cy - h, x + w, cy + h);
            buttonDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final int left = valueToX(min);
        final int right = valueToX(max);
        final float x = Math.max(left, Math.min(right, event.getX()));
        // Reverses valueToX: in the example a touch at x=100 gives 0 + round(90*100/180) = 50, and
        // equal ends give min.
        final int v = right == left ? min : min + Math.round((x - left) * (max - min) / (right - left));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking the gesture, then falls through so the
                // press itself also sets the value.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                setValue(v);
                if (valueChangedListener != null) {
                    valueChangedListener.onLowerBound(value);
                }
                return true;
            // Cancel is treated like release, so the listener always gets a final value.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setValue(v);
                if (valueChangedListener != null) {
                    valueChangedListener.onUpperBound(value);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
