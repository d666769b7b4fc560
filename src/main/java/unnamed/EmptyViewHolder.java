package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for the rows that are not songs (header, empty text), marked with their view type.
 */
public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public final int viewType;

    public EmptyViewHolder(View itemView, int viewType) {
        super(itemView);
        this.viewType = viewType;
    }
}
