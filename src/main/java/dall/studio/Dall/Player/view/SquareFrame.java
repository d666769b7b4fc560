/*
 * A FrameLayout that forces itself to be square. After the normal measure pass, it uses the
 * measured width for both sides, or the measured height when measure_height is set in XML.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.StyleableAttrs;

public class SquareFrame extends FrameLayout
{
	public boolean measureHeight=false;
	public SquareFrame(Context context)
	{
		super(context);
	}
	public SquareFrame(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		TypedArray a=context.obtainStyledAttributes(attrs,StyleableAttrs.SquareFrame);
		// Only the two-argument constructor reads the attribute; the one-argument constructor
		// keeps false, so width decides.
		measureHeight=a.getBoolean(StyleableAttrs.SquareFrame_measure_height,false);
		a.recycle();
	}
	@Override
	public void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
		// super must run first so that getMeasuredWidth and getMeasuredHeight hold this pass's
		// results.
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		if(measureHeight)
		{
			int l=getMeasuredHeight();
			setMeasuredDimension(l,l);
		}
		else 
		{
			int l=getMeasuredWidth();
			setMeasuredDimension(l,l);
		}
	}
}
