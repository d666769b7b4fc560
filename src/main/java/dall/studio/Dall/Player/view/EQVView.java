/*
 * Draws a vertical band bar from EQView's min, max, value and drawables and turns vertical touches
 * into values. valueToY maps min to the bottom of the inset track and max to the top. onDraw
 * paints a scale line at value 0, the full track, the filled stretch between the zero line and the
 * level, then the thumb. onTouchEvent clamps the touch to the track and reverses valueToY.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Vertical equalizer band bar: the level grows up or down from the centre line, and dragging sets
 * it. While dragging the listener's onLowerBound gets each value, on release onUpperBound gets the
 * final one.
 */
public class EQVView extends EQView {
    /**
     * Reused across draws; its color is reset from scaleColor on each draw.
     */
    private final Paint scalePaint = new Paint();

    public EQVView(Context context) {
        super(context);
    }

    public EQVView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EQVView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Example: height 200, no padding, barSize 10 gives a track from y=190 (min) up to y=10 (max);
     * with min -15 and max 15, value 5 maps to 190 - 20*180/30 = 70 and 0 maps to 100.
     */
    private int valueToY(int v) {
        final int top = getPaddingTop() + barSize;
        final int bottom = getHeight() - getPaddingBottom() - barSize;
        // With an empty range every value sits at the bottom, avoiding a division by zero.
        if (max == min) {
            return bottom;
        }
        return bottom - (int) ((long) (v - min) * (bottom - top) / (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int cx = getWidth() / 2;
        final int half = Math.max(barSize / 2, 1);
        final int top = valueToY(max);
        final int bottom = valueToY(min);
        scalePaint.setColor(scaleColor);
        // Zero is clamped into range, so for an all-positive range the line sits at min, the
        // bottom of the track.
        final int zero = valueToY(Math.max(min, Math.min(max, 0)));
        canvas.drawLine(getPaddingLeft(), zero, getWidth() - getPaddingRight(), zero, scalePaint);
        if (barBackground != null) {
            barBackground.setBounds(cx - half, top, cx + half, bottom);
            barBackground.draw(canvas);
        }
        final int y = valueToY(Math.max(min, Math.min(max, value)));
        if (barSelectedBackground != null) {
            // min and max order the two edges, so the bounds stay valid whether the level is above
            // or below the zero line.
            barSelectedBackground.setBounds(cx - half, Math.min(y, zero), cx + half, Math.max(y, zero));
            barSelectedBackground.draw(canvas);
        }
        if (buttonDrawable != null) {
            final int w = buttonDrawable.getIntrinsicWidth() > 0 ? buttonDrawable.getIntrinsicWidth() / 2 : barSize;
            final int h = buttonDrawable.getIntrinsicHeight() > 0 ? buttonDrawable.getIntrinsicHeight() / 2 : barSize;
            buttonDrawable.setBounds(cx - w, y - h, cx + w, y + h);
            buttonDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final int top = valueToY(max);
        final int bottom = valueToY(min);
        final float y = Math.max(top, Math.min(bottom, event.getY()));
        // Reverses valueToY in float arithmetic: in the example y=70 gives -15 + round(120*30/180)
        // = 5.
        final int v = bottom == top ? min : min + Math.round((bottom - y) * (max - min) / (bottom - top));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking the gesture, then falls through so the
                // press itself sets the level.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                setValue(v);
                if (valueChangedListener != null) {
                    valueChangedListener.onLowerBound(value);
                }
                return true;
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
