/*
 * A horizontal slider that draws a grey track and, over it, an accent-coloured fill whose length
 * is the fraction (value - min)/(max - min) of the usable width. A child Ball view is moved to the
 * same point. A touch or drag turns its x position into an integer value and calls the listener's
 * onLowerBound each time the value changes, then onUpperBound on release or cancel. setValue,
 * onLayout and onTouchEvent all place the ball with the same formula. padding insets both ends of
 * the track by half the ball height, or by nothing when fill is set.
 */
package dall.studio.Dall.Player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import unnamed.AttrRes;
import unnamed.IntBoundsListener;
import unnamed.AppUtils;
import unnamed.StyleableAttrs;
import unnamed.ThemeUtils2;

public class SliderView extends RelativeLayout
{
	public IntBoundsListener valueListener;
	/**
	 * max and min start at 100 and 0, and XML attributes read in initView can override them.
	 */
	public int max,min,value,backgroundColor,accentColor;
	public boolean laidOut,touching,fill;
	public Ball ball;
	/**
	 * Pixel sizes are worked out once, from dp values and the display density.
	 */
	public final int ballSize=dpToPx(15,getResources()),ballHeight=dpToPx(20,getResources()),strokeWidth=dpToPx(4,getResources());
	public final float padding;
	public final Paint paint=new Paint();
	public SliderView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		max=100;
		min=0;
		touching=false;
		fill=false;
		laidOut=false;
		value=0;
		initView(context,attrs);
		// padding can only be set after initView, because fill is not known until the attributes
		// have been read; for example, a ballHeight of 20dp gives 10dp.
		if(fill) padding=0;
		else padding=ballHeight/2f;
	}
	public final int dpToPx(float dp,Resources res)
	{
		// applyDimension returns a float and the cast truncates it: 15dp at density 1.5 is 22.5,
		// which becomes 22.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,res.getDisplayMetrics());
	}
	public boolean isTouching()
	{
		return touching;
	}
	public void initView(Context context,AttributeSet attrs)
	{
		setBackgroundColor(Color.TRANSPARENT);
		setMinimumHeight(dpToPx(20,getResources()));
		setMinimumWidth(dpToPx(80,getResources()));
		TypedArray a=context.obtainStyledAttributes(attrs,StyleableAttrs.SliderView);
		min=a.getInteger(StyleableAttrs.SliderView_min,min);
		max=a.getInteger(StyleableAttrs.SliderView_max,max);
		// When no value attribute is given, value falls back to the min just resolved, not to 0.
		value=a.getInteger(StyleableAttrs.SliderView_value,min);
		fill=a.getBoolean(StyleableAttrs.SliderView_fill,false);
		backgroundColor=a.getColor(StyleableAttrs.SliderView_background_color,Color.LTGRAY);
		a.recycle();
		// The accent colour is resolved once here and stored; both onDraw and Ball use that stored
		// value.
		if(ThemeUtils2.isCustomThemeEnabled(context))
			accentColor=ThemeUtils2.getAccentColor(context);
		else
			accentColor=AppUtils.getThemeAttrValue(context,AttrRes.colorAccent);
		ball=new Ball(getContext());
		RelativeLayout.LayoutParams ballParams=new RelativeLayout.LayoutParams(ballSize,ballSize);
		// -1 is RelativeLayout.TRUE, so the ball is centred vertically.
		ballParams.addRule(CENTER_VERTICAL,-1);
		ball.setLayoutParams(ballParams);
		// The ball starts centred on x = 0 until onLayout moves it.
		ball.setX(-ballSize/2);
		addView(ball);
	}
	public int getMax()
	{
		return max;
	}
	public int getMin()
	{
		return min;
	}
	public int getValue()
	{
		return value;
	}
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		paint.reset();
		paint.setColor(backgroundColor);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawLine(padding,getHeight()/2,getWidth()-padding,getHeight()/2,paint);
		paint.setColor(accentColor);
		// With range 0..100 and value 25, p is 0.25; with width 200 and padding 10, the fill ends
		// at 10 + 0.25 * 180 = 55.
		float p=(float)(value-min)/(max-min);
		canvas.drawLine(padding,getHeight()/2,padding+p*(getWidth()-padding*2),getHeight()/2,paint);
		// While a touch is active, a larger circle (radius ballHeight/2) is drawn on the slider's
		// own canvas at the value position.
		if(touching)
		{
			paint.setColor(accentColor);
			paint.setAntiAlias(true);
			canvas.drawCircle(padding+p*(getWidth()-padding*2),getHeight()/2f,ballHeight/2,paint);
		}
	}
	@Override
	public void onLayout(boolean changed,int l,int t,int r,int b)
	{
		super.onLayout(changed,l,t,r,b);
		float p=(float)(value-min)/(max-min);
		// setX takes the ball's left edge, so half of ballSize is subtracted to centre the ball on
		// the point.
		ball.setX(p*(getWidth()-padding*2)-ballSize/2+padding);
		// laidOut lets setValue move the ball only once getWidth has a real value.
		laidOut=true;
	}
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction()==MotionEvent.ACTION_DOWN||event.getAction()==MotionEvent.ACTION_MOVE)
		{
			touching=true;
			// A touch outside 0..width changes nothing, but it still sets touching and triggers a
			// redraw.
			if(event.getX()<=getWidth()&&event.getX()>=0)
			{
				int oldValue=value;
				// Touches inside either padding zone snap to max or min.
				if(event.getX()>=getWidth()-padding)
				{
					value=max;
				}
				else if(event.getX()<=padding)
				{
					value=min;
				}
				else
				{
					// The result is truncated: with width 200, padding 10, range 0..100 and x =
					// 100, it is (int)(90 * 100 / 180) + 0 = 50.
					value=(int)((event.getX()-padding)*(max-min)/(getWidth()-padding*2))+min;
				}
				// The listener fires only when the integer value changes, so small moves within
				// one step send nothing.
				if(oldValue!=value)
				{
					if(valueListener!=null)
					{
						valueListener.onLowerBound(value);
					}
				}
				float p=(float)(value-min)/(max-min);
				ball.setX(p*(getWidth()-padding*2)+padding-ballSize/2);
			}
		}
		else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL)
		{
			// onUpperBound always gets the final value on up or cancel, even if the value did not
			// change.
			if(valueListener!=null) valueListener.onUpperBound(value);
			touching=false;
		}
		invalidate();
		// Every event is consumed, so the later MOVE and UP events of the gesture keep arriving
		// here.
		return true;
	}
	public void setMax(int max)
	{
		// The new bound does not trigger a redraw or move the ball; it takes effect at the next
		// setValue, layout or touch.
		this.max=max;
	}
	public void setMin(int min)
	{
		this.min=min;
	}
	public void setOnValueChangedListener(IntBoundsListener listener)
	{
		valueListener=listener;
	}
	public void setValue(int value)
	{
		// The value is stored as given, with no clamping to min..max.
		this.value=value;
		invalidate();
		if(laidOut)
		{
			float p=(float)(value-min)/(max-min);
			ball.setX(p*(getWidth()-padding*2)-ballSize/2+padding);
		}
	}
	/**
	 * The round marker at the current value, in the accent colour.
	 */
	public class Ball extends View
	{
		public final Paint ballPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		public Ball(Context context)
		{
			super(context);
		}
		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			ballPaint.setColor(accentColor);
			// The circle is inscribed in the ball's bounds, using the enclosing slider's
			// accentColor.
			canvas.drawCircle(getWidth()/2f,getHeight()/2f,Math.min(getWidth(),getHeight())/2f,ballPaint);
		}
	}
}
