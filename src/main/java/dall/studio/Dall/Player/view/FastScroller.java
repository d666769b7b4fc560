/*
 * Vertical fast-scroll strip for a RecyclerView: a draggable handle plus a section-text bubble,
 * shown while the list scrolls or is dragged and hidden again after a pause. A ScrollListener
 * added through setRecyclerView moves the handle to the list's scroll fraction. Touch events run
 * the reverse path, turning the finger's position into a fraction, an adapter position to scroll
 * to, and bubble text from a SectionTextProvider adapter. The handle's selected state marks an
 * active drag and stops scroll callbacks from moving it. Hiding goes through HideRunnable, which
 * posts a delayed fade, and each path that shows the scroller cancels it first.
 */
package dall.studio.Dall.Player.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;

import unnamed.AttrRes;
import unnamed.LayoutIds;
import unnamed.AppUtils;
import unnamed.ThemeUtils2;
import unnamed.ViewIds;

public class FastScroller extends LinearLayout {

    /**
     * Posted with a delay by scheduleHide and removed by cancelHide; the same object serves as
     * both the Handler and the Runnable.
     */
    public final HideRunnable hideRunnable;
    /**
     * Bubble fade animator; fadeOut's listeners reset it to null when a fade-out ends or is
     * cancelled.
     */
    public ObjectAnimator fadeAnimator = null;
    /**
     * Running hide fade of the whole scroller, or null; HideRunnable sets it and its listeners
     * clear it.
     */
    public ObjectAnimator hideAnimator = null;
    public RecyclerView recyclerView;
    public TextView bubble;
    public ImageView handle;
    public boolean grabTextFromVisibleItem;
    /**
     * Y of the previous touch event, compared with the current one to tell whether the finger is
     * moving down.
     */
    public float lastTouchY;
    /**
     * Set once the app bar has been collapsed in the current gesture, so the collapse happens at
     * most once per drag; ACTION_DOWN resets it.
     */
    public boolean appBarCollapsed;
    public FastScrollListener onFastScrollListener;
    /**
     * A Handler built with the constructing thread's looper. It reaches the scroller through a
     * weak reference, so a pending post does not keep the view alive.
     */
    public static class HideRunnable extends Handler implements Runnable {

        public final WeakReference<FastScroller> scrollerRef;

        public HideRunnable(FastScroller scroller) {
            super();
            scrollerRef = new WeakReference<>(scroller);
        }

        @Override
        public void run() {
            FastScroller scroller = scrollerRef.get();
            if(scroller==null) {
                return;
            }
            // Drops any other pending posts of itself, so only this run starts a fade.
            removeCallbacks(this);

            if (scroller.hideAnimator != null) {
                scroller.hideAnimator.cancel();
            }
            // Fades the whole scroller from opaque to transparent over the platform's scroll-bar
            // fade duration.
            scroller.hideAnimator = ObjectAnimator.ofFloat(scroller, "alpha", 1, 0).
                    setDuration(ViewConfiguration.getScrollBarFadeDuration());
            scroller.hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    FastScroller view = scrollerRef.get();
                    if(view==null) {
                        return;
                    }
                    // A cancelled hide leaves the scroller fully opaque.
                    view.setAlpha(1F);
                    view.hideAnimator = null;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    FastScroller view = scrollerRef.get();
                    if(view==null) {
                        return;
                    }
                    // Hidden, then reset to opaque so the next setVisibility(VISIBLE) shows it at
                    // full alpha without a fade-in.
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(1F);
                    view.hideAnimator = null;
                }
            });
            scroller.hideAnimator.start();

        }
    }

    public class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Lists whose content fits in the viewport (extent at least the range) never show the
            // scroller.
            if (recyclerView.computeVerticalScrollExtent() >= recyclerView.computeVerticalScrollRange()) {
                return;
            }
            switch (newState) {
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    cancelHide();
                    setVisibility(VISIBLE);
                    break;
                case RecyclerView.SCROLL_STATE_IDLE:
                    // Once the list stops, the scroller hides after the delay set in scheduleHide.
                    scheduleHide();
                    break;
                default:
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While the handle is selected, the finger drives its position, so scroll callbacks
            // leave it alone.
            if (!handle.isSelected()) {
                float currentFraction = computeScrollFraction(recyclerView);
                setBubbleAndHandlePosition(currentFraction);
            }
        }
    }

    public final ScrollListener scrollListener = new ScrollListener();

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hideRunnable = new HideRunnable(this);
        init(context);
    }

    /**
     * Maps a fraction in [0, 1] to view positions. The handle travels over offset, which is the
     * height minus the handle and its vertical padding. The bubble's bottom is aligned with the
     * handle's middle and clamped inside the view. Example: height 1000 and a handle 100 tall with
     * 10 padding top and bottom give offset 880; fraction 0.5 gives 440, so the handle's Y is 450.
     */
    private void setBubbleAndHandlePosition(float y) {
        int bubbleHeight = bubble.getHeight();
        int handleHeight = handle.getHeight();
        int offset = getHeight() - handleHeight - handle.getPaddingTop() - handle.getPaddingBottom();
        int handlePosition = (int) (offset * y + 0.5f);
        handle.setY(clamp(handle.getPaddingTop(), offset + handle.getPaddingTop(), handlePosition + handle.getPaddingTop()));
        bubble.setY(clamp(0, getHeight() - handle.getPaddingBottom() - bubbleHeight - handleHeight / 2,
                handlePosition + handle.getPaddingTop() + handleHeight / 2 - bubbleHeight));
    }

    /**
     * Inverse of the handle mapping in setBubbleAndHandlePosition. Touches above the top padding
     * give 0, touches at or below the lowest handle position give 1, and the fraction is linear in
     * between. With the numbers from setBubbleAndHandlePosition, a touch at Y 450 gives (450 - 10)
     * / 880 = 0.5.
     */
    public final float getTouchFraction(MotionEvent event) {
        float touchY = event.getY();
        if (touchY <= handle.getPaddingTop()) {
            return 0f;
        }
        if (touchY >= getHeight() - handle.getHeight() - handle.getPaddingBottom()) {
            return 1f;
        }
        return (touchY - handle.getPaddingTop()) /
                (getHeight() - handle.getHeight() - handle.getPaddingBottom() - handle.getPaddingTop());
    }

    /**
     * Divides the scroll offset by the scrollable distance (range minus extent) and clamps the
     * result to [0, 1]. Example: range 5000, extent 1000 and offset 2000 give 2000 / 4000 = 0.5.
     */
    public final float computeScrollFraction(RecyclerView recyclerView) {
        int offset = recyclerView.computeVerticalScrollOffset();
        int extent = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        float currentFraction = (float) offset / (float) extent;
        if (currentFraction > 1f) {
            currentFraction = 1f;
        }
        if (currentFraction < 0f) {
            currentFraction = 0f;
        }
        return currentFraction;
    }


    /**
     * Cancelling a running hide fires its cancel listener and then, as Animator does on cancel,
     * its end listener, which leaves the scroller INVISIBLE. Callers that need the scroller shown
     * therefore call setVisibility(VISIBLE) afterwards.
     */
    public final void cancelHide() {
        hideRunnable.removeCallbacks(hideRunnable);
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
    }

    /**
     * Restarts the 600 ms countdown, so repeated idle events never stack hides.
     */
    public final void scheduleHide() {
        cancelHide();
        hideRunnable.postDelayed(hideRunnable, 600);
    }

    /**
     * Arguments are ordered min, max, value; the result is value limited to [min, max].
     */
    public final int clamp(int min, int max, int value) {
        return Math.min(Math.max(min, value), max);
    }

    /**
     * Cancelling first means a running fade-out hides the bubble at once, and the visibility check
     * below then returns early. Both listeners hide the bubble, so a cancelled fade-out still ends
     * with it INVISIBLE.
     */
    public final void fadeOut() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        if (bubble.getVisibility() != VISIBLE) {
            return;
        }
        fadeAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 1, 0).setDuration(200);
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                bubble.setVisibility(INVISIBLE);
                fadeAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bubble.setVisibility(INVISIBLE);
                fadeAnimator = null;
            }
        });
        fadeAnimator.start();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-syncs the handle with the list after a layout change, unless a drag is in progress.
        if (!handle.isSelected() && recyclerView != null) {
            setBubbleAndHandlePosition(computeScrollFraction(recyclerView));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        String text = null;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only touches at or to the right of the handle's left edge start a drag;
                // returning false declines the rest of the gesture.
                if (event.getX() < handle.getX()) {
                    return false;
                }
                if (fadeAnimator != null) {
                    fadeAnimator.cancel();
                }

                // Selecting the handle switches its drawable to the accent color. It also blocks
                // scroll-driven repositioning until ACTION_UP or ACTION_CANCEL.
                handle.setSelected(true);
                cancelHide();
                setVisibility(View.VISIBLE);

                if (onFastScrollListener != null) {
                    onFastScrollListener.onFastScrollStart();
                }
                lastTouchY = event.getY();
                appBarCollapsed = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                boolean movingDown = false;
                if (event.getY() > lastTouchY) {
                    movingDown = true;
                }
                lastTouchY = event.getY();
                // On the first downward move of a gesture, collapses the hosting activity's
                // AppBarLayout with the appbar id, with animation.
                if (movingDown && !appBarCollapsed) {
                    Activity activity = AppUtils.getActivity(getContext());
                    if (activity != null) {
                        View appbar = activity.findViewById(ViewIds.appbar);
                        if (appbar instanceof AppBarLayout) {
                            AppBarLayout appBarLayout = (AppBarLayout) appbar;
                            appBarLayout.setExpanded(false, true);
                            appBarCollapsed = true;
                        }
                    }
                }
                float fraction = getTouchFraction(event);
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Requires an adapter on the attached RecyclerView. The target is the fraction
                    // times the item count, minus one, floored at 0: with 100 items, 0.5 gives 49,
                    // 1 gives 99 and 0 gives 0.
                    int itemCount = adapter.getItemCount();
                    int targetPos = (int) (fraction * itemCount) - 1;
                    if (targetPos < 0) {
                        targetPos = 0;
                    }
                    recyclerView.scrollToPosition(targetPos);

                    if (adapter instanceof SectionTextProvider) {
                        // With a LinearLayoutManager and grabTextFromVisibleItem set, the text
                        // comes from the visible items. Moving down uses the last visible item, or
                        // null when the first visible item's text is empty; moving up uses the
                        // first visible item. Otherwise the text comes from targetPos.
                        if (grabTextFromVisibleItem && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                            if (movingDown) {
                                if (TextUtils.isEmpty(((SectionTextProvider) adapter).getSectionText(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition()))) {
                                    text = null;
                                } else {
                                    text = ((SectionTextProvider) adapter).getSectionText(((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition());
                                }
                            } else {
                                text = ((SectionTextProvider) adapter).getSectionText(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
                            }
                        } else {
                            text = ((SectionTextProvider) adapter).getSectionText(targetPos);
                        }

                        // Empty text fades the bubble out and non-empty text fades it in, each
                        // only when the visibility actually needs to change.
                        if (TextUtils.isEmpty(text)) {
                            if (bubble.getVisibility() == VISIBLE) {
                                fadeOut();
                            }
                        } else {
                            if (bubble.getVisibility() == INVISIBLE) {
                                fadeIn();
                            }
                        }
                        bubble.setText(text);
                    }
                }

                // Runs even without a RecyclerView, so the handle still follows the finger.
                setBubbleAndHandlePosition(fraction);
                cancelHide();
                setVisibility(View.VISIBLE);

                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Ends the drag: the handle returns to its idle color, the bubble fades, and the
                // scroller hides after the delay.
                handle.setSelected(false);
                fadeOut();
                scheduleHide();

                if (onFastScrollListener != null) {
                    onFastScrollListener.onFastScrollStop();
                }
                return true;
            }
        }
        // Other actions fall through to LinearLayout's default handling.
        return super.onTouchEvent(event);
    }

    public final void init(Context context) {
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        // Inflates into this layout, which must contain the bubble and handle ids looked up below.
        LayoutInflater.from(context).inflate(LayoutIds.fast_scroller, this, true);

        bubble = findViewById(ViewIds.bubble);
        bubble.setTextSize(32);

        handle = findViewById(ViewIds.handle);
        bubble.setVisibility(INVISIBLE);
        // Uses the custom theme's accent when enabled, otherwise the colorAccent theme attribute;
        // both the selected handle and the bubble take this color.
        int accentColor = ThemeUtils2.isCustomThemeEnabled(context) ? ThemeUtils2.getAccentColor(context) : AppUtils.getThemeAttrValue(context, AttrRes.colorAccent);
        int textColorIdle = AppUtils.getThemeAttrValue(context, android.R.attr.textColorSecondary);

        GradientDrawable handleSelected = new GradientDrawable();
        handleSelected.setShape(GradientDrawable.RECTANGLE);
        handleSelected.setCornerRadius(AppUtils.dipToPixels(getResources(), 2));
        handleSelected.setSize(AppUtils.dipToPixelsInt(getResources(), 4), AppUtils.dipToPixelsInt(getResources(), 48));
        handleSelected.setColor(accentColor);

        GradientDrawable handleIdle = new GradientDrawable();
        handleIdle.setShape(GradientDrawable.RECTANGLE);
        handleIdle.setCornerRadius(AppUtils.dipToPixels(getResources(), 2));
        handleIdle.setSize(AppUtils.dipToPixelsInt(getResources(), 4), AppUtils.dipToPixelsInt(getResources(), 48));
        handleIdle.setColor(textColorIdle);

        // The selected state, set during a drag, shows the accent handle; otherwise the handle
        // uses the secondary text color.
        StateListDrawable handleDrawable = new StateListDrawable();
        handleDrawable.addState(new int[]{android.R.attr.state_selected}, handleSelected);
        handleDrawable.addState(new int[]{-android.R.attr.state_selected}, handleIdle);

        handle.setImageDrawable(handleDrawable);
        // These paddings feed every position calculation above, setting both the handle's travel
        // range and the touch range.
        handle.setPadding(AppUtils.dipToPixelsInt(getResources(), 7),
                AppUtils.dipToPixelsInt(getResources(), 2),
                AppUtils.dipToPixelsInt(getResources(), 3),
                AppUtils.dipToPixelsInt(getResources(), 2));

        GradientDrawable bubbleDrawable = new GradientDrawable();
        bubbleDrawable.setShape(GradientDrawable.RECTANGLE);
        float tailRadius = AppUtils.dipToPixels(getResources(), 32);
        // Radii pairs go top-left, top-right, bottom-right, bottom-left. The square bottom-right
        // corner forms the tail, and setBubbleAndHandlePosition puts the bubble's bottom at the
        // handle's vertical middle.
        bubbleDrawable.setCornerRadii(new float[]{tailRadius, tailRadius, tailRadius, tailRadius, 0, 0, tailRadius, tailRadius});
        bubbleDrawable.setSize(AppUtils.dipToPixelsInt(getResources(), 64), AppUtils.dipToPixelsInt(getResources(), 64));
        bubbleDrawable.setColor(accentColor);
        bubble.setBackgroundDrawable(bubbleDrawable);

        // Starts hidden until a drag or a scroll shows it.
        setVisibility(INVISIBLE);
    }

    /**
     * Shows the bubble and fades it from transparent to opaque. With no listener attached,
     * fadeAnimator stays set after this fade ends, until the next fade replaces it.
     */
    public final void fadeIn() {
        bubble.setVisibility(VISIBLE);
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        fadeAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 0, 1).setDuration(200);
        fadeAnimator.start();
    }

    public void setGrabTextFromVisibleItem(boolean grabTextFromVisibleItem) {
        this.grabTextFromVisibleItem = grabTextFromVisibleItem;
    }

    public void setOnFastScrollListener(FastScrollListener l) {
        onFastScrollListener = l;
    }

    /**
     * Keeps the reference for layout and touch handling and adds scrollListener so scrolling moves
     * the handle.
     */
    public void setRecyclerView(RecyclerView rv) {
        recyclerView = rv;
        rv.addOnScrollListener(scrollListener);
    }

    public interface FastScrollListener {
        void onFastScrollStop();

        void onFastScrollStart();
    }

    public interface SectionTextProvider {
        String getSectionText(int index);
    }
}
