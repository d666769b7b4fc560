/*
 * A frame layout that gives touch feedback in one of two ways, chosen by API level. From Lollipop
 * on, it uses the theme's borderless selectable background as its foreground and normal click
 * handling. Below Lollipop (isLegacy), it draws its own expanding circle: a GestureDetector starts
 * the ripple on press or tap and performs clicks, and draw advances a frame counter by reposting
 * invalidateRunnable every 10 ms. The fields running, frame, pressed and duration are shared by
 * the gesture callbacks, onTouchEvent and draw.
 */
package dall.studio.Dall.Player.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.AttrRes;
import unnamed.StyleableAttrs;
import unnamed.ThemeUtils;

public class RippleView
        extends FrameLayout {

  public boolean centered;
  public final GestureDetector gestureDetector;
  public float centerX;
  public float centerY;
  public int alpha;
  /**
   * Length of the ripple in milliseconds: 150 for a tap and 300 while a press is held.
   */
  public int duration;
  /**
   * Count of 10 ms steps drawn so far; the radius grows as frame*10/duration of maxRadius.
   */
  public int frame;
  public final static boolean isLegacy =
          Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
  public final Runnable invalidateRunnable;
  public boolean pressed;
  public Paint paint;
  public float maxRadius;
  public boolean running;
  public int ripplePadding;

  public RippleView(Context context) {
    this(context, null);
  }

  public RippleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RippleView(Context ctx, AttributeSet attributeSet, int styleAttr) {
    super(ctx, attributeSet, styleAttr);

    this.duration = 150;
    this.alpha = 60;
    this.maxRadius = 0.0F;
    this.running = false;
    this.pressed = false;
    this.frame = 0;
    this.centerX = -1.0F;
    this.centerY = -1.0F;
    this.centered = true;
    this.invalidateRunnable = new Runnable() {
      @Override
      public void run() {
        invalidate();
      }
    };

    this.gestureDetector = new GestureDetector(getContext(), new
            GestureDetector.SimpleOnGestureListener() {
              @Override
              public void onLongPress(MotionEvent event) {
                if (getParent() != null)
                  performLongClick();
              }

              @Override
              public void onShowPress(MotionEvent parentEvent) {
                // A held press gets the slower 300 ms ripple, and draw also adds a faint full-size
                // circle while pressed stays true.
                pressed = true;
                duration = 300;
                startRipple(parentEvent.getX(), parentEvent.getY());
              }

              @Override
              public boolean onSingleTapConfirmed(MotionEvent parentEvent) {
                performClick();
                return true;
              }

              @Override
              public boolean onSingleTapUp(MotionEvent event) {
                pressed = false;
                duration = 150;
                startRipple(event.getX(), event.getY());
                return true;
              }
            });

    initAttributes(ctx, attributeSet);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);


    if (!isLegacy) {
      return;
    }
    if (this.running) {
      // The ripple ends when frame*10 reaches duration, which is 15 frames for 150 ms; ending
      // clears frame and redraws once without the circle.
      if (duration <= this.frame * 10) {
        this.running = false;
        this.frame = 0;
        invalidate();
        return;
      } else {
        // Posting the next invalidate before drawing keeps the animation advancing in steps of
        // about 10 ms.
        postDelayed(this.invalidateRunnable, 10);
        int saveCount = canvas.save();
        this.paint.setAlpha(this.alpha);
        canvas.drawCircle(this.centerX, this.centerY,
                this.maxRadius * (this.frame * 10.0F / duration), this.paint);
        if (this.pressed) {
          this.paint.setAlpha(30);
          canvas.drawCircle(this.centerX, this.centerY, this.maxRadius,
                  this.paint);
        }
        canvas.restoreToCount(saveCount);
        this.frame += 1;
      }
    }
  }

  public final void startRipple(float x, float y) {
    if (!isLegacy)
      return;


    // A new start is ignored while one is already running or while the view is disabled.
    if ((!isEnabled()) || (this.running)) {
      return;
    }

    // The larger side minus the padding: a 200x100 view with a padding of 20 gives a radius of
    // 180.
    this.maxRadius = Math.max(getWidth(), getHeight());
    this.maxRadius -= ripplePadding;

    if (this.centered) {
      // Integer division, so the centre rounds down on odd sizes.
      this.centerX = (getWidth() / 2);
      this.centerY = (getHeight() / 2);
    } else {
      this.centerX = x;
      this.centerY = y;
    }

    this.running = true;
    invalidate();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public final void initAttributes(Context ctx, AttributeSet attributeSet) {
    if (isLegacy) {
      final TypedArray a = ctx.obtainStyledAttributes(attributeSet,
              StyleableAttrs.RippleView);

      // With no rv_color set, light themes use white and other themes a fixed grey.
      int defColor = !ThemeUtils.isLightTheme(ctx) ? Color.parseColor("#BDBDBD") : Color.WHITE;
      int rippleColor = a.getColor(StyleableAttrs.RippleView_rv_color, defColor);
      this.centered = a.getBoolean(StyleableAttrs.RippleView_rv_centered,
              this.centered);
      this.alpha = a.getInteger(StyleableAttrs.RippleView_rv_alpha, this.alpha);
      ripplePadding = a.getDimensionPixelSize(StyleableAttrs.RippleView_rv_ripplePadding, 0);
      a.recycle();

      this.paint = new Paint();
      this.paint.setAntiAlias(true);
      this.paint.setStyle(Paint.Style.FILL);
      this.paint.setColor(rippleColor);

      // Turning off willNotDraw lets the overridden draw paint the ripple.
      setWillNotDraw(false);
      setDrawingCacheEnabled(true);
      // Legacy mode keeps the view unclickable so that super.onTouchEvent returns false, leaving
      // the gesture detector in charge of taps and long presses.
      setClickable(false);
      setLongClickable(false);
    } else {
      TypedValue outValue = new TypedValue();
      ctx.getTheme().resolveAttribute(AttrRes.selectableItemBackgroundBorderless, outValue, true);

      setForeground(getResources().getDrawable(outValue.resourceId, ctx.getTheme()));
      setClickable(true);
      setLongClickable(true);
      setFocusable(true);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (isLegacy) {
      if (!super.onTouchEvent(event)) {
        // When a held ripple is released, frame is rescaled from the 300 ms timeline to the 150 ms
        // one so the radius fraction carries over: frame 20 of 300 ms becomes frame 10 of 150 ms.
        // A cancel stops the ripple instead.
        if ((this.pressed) && ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction()))) {
          this.pressed = false;
          this.frame = (this.frame * 150 / 300);
          this.duration = 150;
          if (MotionEvent.ACTION_CANCEL == event.getAction()) {
            this.running = false;
            this.frame = 0;
          }
        }
        this.gestureDetector.onTouchEvent(event);
      }
      // Returning true keeps the rest of the gesture coming to this view.
      return true;
    }

    return super.onTouchEvent(event);
  }

  @Override
  public void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);

    if (isLegacy) {
      // Visibility changes stop a ripple in progress, so it does not resume from a stale frame.
      this.running = false;
      this.frame = 0;
    }
  }

  @Override
  public void requestLayout() {
    super.requestLayout();

    if (isLegacy) {
      this.running = false;
      this.frame = 0;
    }
  }

  @Override
  public void setOnClickListener(View.OnClickListener listener) {
    super.setOnClickListener(listener);
    if (isLegacy) {
      // setOnClickListener makes a view clickable, so legacy mode resets the flag to keep clicks
      // routed through the gesture detector.
      setClickable(false);
    }
  }

  @Override
  public void setOnLongClickListener(View.OnLongClickListener listener) {
    super.setOnLongClickListener(listener);
    if (isLegacy) {
      setLongClickable(false);
    }
  }
}
