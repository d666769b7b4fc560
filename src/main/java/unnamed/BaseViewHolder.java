package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder that looks up its child views once, in bindViews, when it is created.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    public abstract void bindViews(View view);
}
