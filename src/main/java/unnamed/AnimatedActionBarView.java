/*
 * Base class for an action-bar ViewGroup that shows and hides itself through an animator, places
 * children from either edge, and consumes every touch and hover event. Subclasses call
 * measureChild to learn the width still free, and positionChild to get a signed step to add to
 * their running offset. animateVisibility sends the animator's callbacks to the one shared
 * VisibilityListener. That listener keeps the animator in currentAnimation and applies the target
 * visibility when the animation ends.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;

public abstract class AnimatedActionBarView extends ViewGroup
{
	public ActionMenuView actionMenuView;
	public ActionMenuPresenter actionMenuPresenter;
	/**
	 * The constructor context wrapped in the actionBarPopupTheme theme when that attribute
	 * resolves to a nonzero resource id, otherwise the context unchanged.
	 */
	public final Context themedContext;

	public int contentHeight;
	public final VisibilityListener animationListener = new VisibilityListener();
	public s7 currentAnimation;
	public boolean touchBlocked, hoverBlocked;

	public AnimatedActionBarView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AnimatedActionBarView(final Context context, final AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		final TypedValue tv = new TypedValue();

		if(context.getTheme().resolveAttribute(Attrs.actionBarPopupTheme, tv, true) && tv.resourceId != 0)
		{
			themedContext = new ContextThemeWrapper(context, tv.resourceId);
		}
		else
		{
			themedContext = context;
		}
	}

	/**
	 * Offset 100 and width 30 give 70 when right is true, and 130 when it is false.
	 */
	public static int offsetForDirection(int offset, int width, boolean right)
	{
		return right ? offset - width : offset + width;
	}

	/**
	 * Returns the width left after the child and spacing, floored at zero: 200 available, a
	 * 150-wide child and 10 spacing leave 40, while 60 spacing gives 0 rather than -10.
	 * parentWidthSpec is passed in as the height spec.
	 */
	public int measureChild(final View child, int availableWidth, int parentWidthSpec, int spacing)
	{
		child.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST), parentWidthSpec);
		final int childWidth = child.getMeasuredWidth();

		return Math.max(0, availableWidth - childWidth - spacing);
	}

	/**
	 * A 24-high child in 56 of content gets 16 above it. With reverse, offset is the child's right
	 * edge, and the negative width returned moves the caller's offset left.
	 */
	public int positionChild(final View child, int offset, int contentTop, int contentSize, boolean reverse)
	{
		final int width = child.getMeasuredWidth();
		final int height = child.getMeasuredHeight();

		final int topDiff = (contentSize - height) / 2;
		final int childLeft = reverse ? offset - width : offset;
		final int childTop = contentTop + topDiff;

		child.layout(childLeft, childTop, childLeft + width, childTop + height);

		return reverse ? -width : width;
	}

	@Override
	public void setVisibility(int visibility)
	{
		// Setting the current value again leaves currentAnimation alone; a real change calls b()
		// on it before applying.
		if(visibility != getVisibility())
		{
			if(currentAnimation != null)
			{
				currentAnimation.b();
			}

			super.setVisibility(visibility);
		}
	}

	public s7 animateVisibility(int visibility, long duration)
	{
		if(currentAnimation != null)
		{
			currentAnimation.b();
		}

		final s7 animator;

		if(visibility != View.VISIBLE)
		{
			animator = o7.c(this);
			animator.a(0);
			animator.d(duration);
			animator.f(animationListener.bind(animator, visibility));
		}
		else
		{
			// Only a view that is not yet visible is reset to alpha 0; a visible one keeps its
			// alpha.
			if(getVisibility() != VISIBLE)
			{
				setAlpha(0);
			}

			animator = o7.c(this);
			animator.a(1);
			animator.d(duration);
			animator.f(animationListener.bind(animator, visibility));
		}

		return animator;
	}

	public int getAnimatedVisibility()
	{
		// While currentAnimation is set, this returns the visibility the animation will end at.
		return currentAnimation != null ? animationListener.finalVisibility : getVisibility();
	}

	public abstract void setContentHeight(int height);

	public int getContentHeight()
	{
		return contentHeight;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		final TypedArray a = getContext().obtainStyledAttributes(null, Styleables.ActionBar, Attrs.actionBarStyle, 0);

		setContentHeight(a.getLayoutDimension(Styleables.ActionBar_height, 0));

		a.recycle();

		if(actionMenuPresenter != null)
		{
			actionMenuPresenter.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onHoverEvent(final MotionEvent e)
	{
		final int action = e.getActionMasked();

		// Once the superclass declines a HOVER_ENTER, later events skip it until HOVER_EXIT,
		// CANCEL or the next enter. Returning true every time keeps events from reaching views
		// behind.
		if(action == MotionEvent.ACTION_HOVER_ENTER)
		{
			hoverBlocked = false;
		}

		if(!hoverBlocked)
		{
			final boolean handled = super.onHoverEvent(e);

			if(action == MotionEvent.ACTION_HOVER_ENTER && !handled)
			{
				hoverBlocked = true;
			}
		}

		if(action == MotionEvent.ACTION_HOVER_EXIT || action == MotionEvent.ACTION_CANCEL)
		{
			hoverBlocked = false;
		}

		return true;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e)
	{
		final int action = e.getActionMasked();

		// Same scheme as hover, keyed on DOWN, UP and CANCEL.
		if(action == MotionEvent.ACTION_DOWN)
		{
			touchBlocked = false;
		}

		if(!touchBlocked)
		{
			final boolean handled = super.onTouchEvent(e);

			if(action == MotionEvent.ACTION_DOWN && !handled)
			{
				touchBlocked = true;
			}
		}

		if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			touchBlocked = false;
		}

		return true;
	}

	public class VisibilityListener implements t7
	{
		public int finalVisibility;
		public boolean cancelled = false;

		// Animation started
		@Override
		public void c(View v)
		{
			// Calls the superclass directly because the override would call b() on
			// currentAnimation, which is this running animation. Clearing cancelled stops an
			// earlier cancel from swallowing this run's end.
			AnimatedActionBarView.super.setVisibility(View.VISIBLE);
			cancelled = false;
		}

		// Animation ended
		@Override
		public void b(View v)
		{
			// After a(), the end leaves currentAnimation and visibility as they are.
			if(cancelled)
			{
				return;
			}

			currentAnimation = null;
			AnimatedActionBarView.super.setVisibility(finalVisibility);
		}

		// Animation cancelled
		@Override
		public void a(View v)
		{
			cancelled = true;
		}

		public VisibilityListener bind(final s7 currentAnim, int visibility)
		{
			// A single listener instance is shared, so each bind overwrites the previous animator
			// and target.
			currentAnimation = currentAnim;
			finalVisibility = visibility;

			return this;
		}
	}
}
