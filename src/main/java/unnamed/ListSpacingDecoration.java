package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing at both ends of a list: above the first row and below the last.
 */
public class ListSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int space;

    public ListSpacingDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, position == 0 ? space : 0, 0, position == state.getItemCount() - 1 ? space : 0);
    }
}
