/*
 * Draws two four-corner polygons whose corners are blended between the PLAY and PAUSE tables by
 * progress, 0 for play and 1 for pause, inside a centred square half the size of the smaller side
 * of the bounds. update flips playing only when the ToggleCheck reports a mismatch, then moves
 * progress to the new end either at once or through a 200 ms ValueAnimator that redraws on each
 * frame. onStateChange swaps the paint colour between the two tints as the pressed state comes and
 * goes.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The play/pause button icon: a play triangle while stopped, two pause bars while playing, morphing
 * between them when the state flips. Drawn in the normal tint, in the accent while pressed.
 */
public class IconStateDrawable extends Drawable {

    /**
     * Answers whether the icon already shows what the player does; when it does not, update flips
     * the icon.
     */
    public interface ToggleCheck {
        boolean toggle();
    }

    /**
     * Corners are x,y pairs in the unit square, four per shape. The two play shapes meet along the
     * edge from (0.5,0.25) to (0.5,0.75) and together fill the triangle (0,0),(1,0.5),(0,1); the
     * second repeats (1,0.5) so that it also has four corners to pair with its bar.
     */
    private static final float[][] PLAY = {
            {0f, 0f, 0.5f, 0.25f, 0.5f, 0.75f, 0f, 1f},
            {0.5f, 0.25f, 1f, 0.5f, 1f, 0.5f, 0.5f, 0.75f}};
    private static final float[][] PAUSE = {
            {0.05f, 0f, 0.38f, 0f, 0.38f, 1f, 0.05f, 1f},
            {0.62f, 0f, 0.95f, 0f, 0.95f, 1f, 0.62f, 1f}};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int normalTint;
    private final int accentTint;
    private boolean playing;
    /**
     * Morph position from 0 to 1; it sits between the ends while an animation runs or after one is
     * cancelled.
     */
    private float progress;
    private ValueAnimator animator;

    public IconStateDrawable(int normalTint, int accentTint) {
        this.normalTint = normalTint;
        this.accentTint = accentTint;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(normalTint);
    }

    /**
     * True while the icon shows pause, i.e. while it stands for playing.
     */
    public boolean isPlaying() {
        return playing;
    }

    public void update(boolean animate, ToggleCheck check) {
        // A null check, or one that returns true, leaves both playing and progress untouched.
        if (check == null || check.toggle()) {
            return;
        }
        playing = !playing;
        final float target = playing ? 1f : 0f;
        if (animator != null) {
            // Cancelling the old animation stops its listener from writing progress any further;
            // the new one starts from wherever progress stopped, so a quick double flip reverses
            // from mid-morph instead of jumping.
            animator.cancel();
        }
        if (animate) {
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (Float) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
            animator.start();
        } else {
            progress = target;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // For example, bounds of 48x40 give a size of 20, placed from 14 to 34 across and from 10
        // to 30 down.
        final float size = Math.min(bounds.width(), bounds.height()) * 0.5f;
        final float left = bounds.exactCenterX() - size / 2f;
        final float top = bounds.exactCenterY() - size / 2f;
        path.reset();
        for (int shape = 0; shape < 2; shape++) {
            for (int i = 0; i < 8; i += 2) {
                // Linear blend per coordinate: at progress 0.5 the first corners (0,0) and
                // (0.05,0) give x = left + size * 0.025.
                final float x = left + size * (PLAY[shape][i] + (PAUSE[shape][i] - PLAY[shape][i]) * progress);
                final float y = top + size * (PLAY[shape][i + 1] + (PAUSE[shape][i + 1] - PLAY[shape][i + 1]) * progress);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            // Both shapes go into one path, so a single drawPath fills them together.
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        final int color = pressed ? accentTint : normalTint;
        // Returning true only when the colour really changed tells the framework that a redraw is
        // needed.
        if (paint.getColor() != color) {
            paint.setColor(color);
            return true;
        }
        return false;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
