/*
 * A RoundImageView whose height is constrained the same way as its width. onMeasure passes the
 * width spec to the parent for both dimensions.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.util.AttributeSet;

public class SquareRoundImageView extends RoundImageView {

    public SquareRoundImageView(Context context) {
        super(context);
    }

    public SquareRoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing widthMeasureSpec twice means the height spec from the layout is ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
