/*
 * A RecyclerView whose addView first detaches a child that already has a ViewGroup parent. It logs
 * the situation as an IllegalArgumentException through Logger2 instead of throwing it.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import unnamed.Logger2;

public class RecyclerView extends
        androidx.recyclerview.widget.RecyclerView {
    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
        if ((view != null) && ((view.getParent() instanceof ViewGroup))) {
            Logger2.logError(new IllegalArgumentException("View " + view + " already has parent " + view.getParent()
                    + ", cannot be added to RecyclerView."));
            ((ViewGroup) view.getParent()).removeView(view);
        }
        super.addView(view, index, params);
    }
}
