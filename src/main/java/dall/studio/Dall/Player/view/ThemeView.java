/*
 * A checkable swatch that previews a ColorTheme as five concentric circles: primary at full
 * radius, then window background, card background and playback background, down to accent at a
 * tenth of the radius. When checked, a check drawable stretched to the whole view is drawn on top.
 * setChecked and setTheme redraw only when the value actually changes, and toggle goes through
 * setChecked.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import unnamed.ColorTheme;
import unnamed.DrawableRes;
import unnamed.AppUtils;

public class ThemeView extends View implements Checkable
{
	public ColorTheme theme;
	public final Rect bounds=new Rect();
	public boolean checked=false;
	public final Paint paint=new Paint();
	public final Drawable checkIcon;
	public ThemeView(Context context)
	{
		this(context,null);
	}
	public ThemeView(Context context,AttributeSet attrs)
	{
		this(context,attrs,0);
	}
	public ThemeView(Context context,AttributeSet attrs,int style)
	{
		super(context,attrs,style);
		paint.setAntiAlias(true);
		checkIcon=AppUtils.getDrawable(context,DrawableRes.img_check);
	}
	@Override
	public boolean isChecked()
	{
		return checked;
	}
	@Override
	public void onDraw(Canvas canvas)
	{
		// With no theme set, only the check icon can appear.
		if(theme!=null)
		{
			// The radius is half the shorter side so the circles fit. A 100x80 view gives 40, and
			// the inner rings are 16, 12, 8 and 4.
			float raduis=Math.min(getWidth(),getHeight())/2f;
			paint.setColor(theme.primary);
			canvas.drawCircle(getWidth()/2f,getHeight()/2f,raduis,paint);
			paint.setColor(theme.windowBackground);
			canvas.drawCircle(getWidth()/2f,getHeight()/2f,0.4f*raduis,paint);
			paint.setColor(theme.cardBackground);
			canvas.drawCircle(getWidth()/2f,getHeight()/2f,0.3f*raduis,paint);
			paint.setColor(theme.playbackBackground);
			canvas.drawCircle(getWidth()/2f,getHeight()/2f,0.2f*raduis,paint);
			paint.setColor(theme.accent);
			canvas.drawCircle(getWidth()/2f,getHeight()/2f,raduis*0.1f,paint);
		}
		if(checked)
		{
			bounds.set(0,0,getWidth(),getHeight());
			// Bounds are reset only when the view size differs from the drawable's current bounds.
			if(!bounds.equals(checkIcon.getBounds()))
					checkIcon.setBounds(bounds);
			checkIcon.draw(canvas);
		}
	}
	@Override
	public void setChecked(boolean checked)
	{
		if(checked!=this.checked)
		{
			this.checked=checked;
			invalidate();
		}
	}
	public void setTheme(ColorTheme theme)
	{
		// Themes are compared by reference, so a different instance with equal colours still
		// causes a redraw.
		if(theme!=this.theme)
		{
			this.theme=theme;
			invalidate();
		}
	}
	@Override
	public void toggle()
	{
		setChecked(!checked);
	}
}
