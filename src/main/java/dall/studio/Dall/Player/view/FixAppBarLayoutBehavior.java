/*
 * AppBarLayout behavior that, after the default nested-scroll handling, ends a fling's nested
 * scroll once the app bar is fully expanded or fully collapsed in the fling's direction. Both the
 * pre-scroll and scroll callbacks pass their vertical delta to correctFling.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import androidx.core.view.ViewCompat;

/**
 * 惯性滚动到达 AppBarLayout 边界时停止嵌套滚动。
 */
public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {
    public FixAppBarLayoutBehavior() {
        super();
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, abl, target, dx, dy, consumed, type);
        correctFling(dy, abl, target, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, abl, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // Only the distance the scrolling child could not consume counts here.
        correctFling(dyUnconsumed, abl, target, type);
    }

    public final void correctFling(int dy, AppBarLayout abl, View target, int type) {
        // type 1: non-touch (fling) scroll
        if (type == 1) {
            int TopAndBottomOffset = getTopAndBottomOffset();
            // Offset 0 means fully expanded, and the negative total scroll range means fully
            // collapsed. For example, with a range of 200, offset -200 and dy 15 stop the fling.
            if ((dy < 0 && TopAndBottomOffset == 0) || (dy > 0 && TopAndBottomOffset == -abl.getTotalScrollRange())) {
                ViewCompat.stopNestedScroll(target, 1);
            }
        }
    }

}
