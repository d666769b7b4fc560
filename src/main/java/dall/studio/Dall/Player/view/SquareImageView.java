/*
 * An image view that is measured square: it takes the side from its measured width or, when
 * measure_height is set in XML, from its measured height. Drawing is skipped for a BitmapDrawable
 * whose bitmap is null or already recycled, because Canvas throws when asked to draw a recycled
 * bitmap. Any other kind of drawable, or no drawable at all, goes straight to the normal image
 * drawing.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import unnamed.StyleableAttrs;

public class SquareImageView extends AppCompatImageView
{
	public boolean measureHeight=false;
	public SquareImageView(Context context)
	{
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		Drawable drawable=getDrawable();

		// skip drawing a bitmap that has already been recycled
		if(drawable instanceof BitmapDrawable)
		{
			BitmapDrawable bitmap=(BitmapDrawable)drawable;
			if(bitmap.getBitmap()!=null&&!bitmap.getBitmap().isRecycled())
			{
				super.onDraw(canvas);
			}
		}
		else
		{
			super.onDraw(canvas);
		}
	}
	@Override
	public void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
		// The parent measures normally first; the chosen side then replaces both dimensions. For
		// example, 300x180 becomes 300x300 by default, or 180x180 with measure_height.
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
	public SquareImageView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		TypedArray a=context.obtainStyledAttributes(attrs,StyleableAttrs.SquareImageView);
		// Only this constructor reads measure_height, so views built in code keep width as the
		// deciding side.
		measureHeight=a.getBoolean(StyleableAttrs.SquareImageView_measure_height,false);
		a.recycle();
	}
}
