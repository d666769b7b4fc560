/*
 * Base RecyclerView adapter that inflates one layout for every row and hands each non-null item to
 * the subclass's bindItem. Subclasses supply the holder through createViewHolder and the binding
 * through bindItem.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseListAdapter<T, V extends BaseViewHolder> extends RecyclerView.Adapter<V> {

    public int layoutResId;
    public List<T> items;

    public BaseListAdapter(int layoutRes, List<T> items) {
        super();
        layoutResId = layoutRes;
        this.items = items;
    }

    /**
     * Swaps the list without notifying observers, so callers must notify separately for the rows
     * to refresh.
     */
    public final void setItems(List<T> paramList) {
        this.items = paramList;
    }

    public final T getItem(int paramInt) {
        // A negative or too-large position, or a null list, gives null instead of throwing.
        if (this.items != null && paramInt < this.items.size() && paramInt >= 0) {
            return (T) this.items.get(paramInt);
        }
        return null;
    }

    public abstract void bindItem(V paramV, T paramT);


    public abstract V createViewHolder(View paramView);


    @Override
    public final void onBindViewHolder(V holder, int position) {
        T item = getItem(position);
        // Null items are left unbound, so the row keeps whatever the recycled holder last showed.
        if (item != null && holder != null) {
            bindItem(holder, item);
        }
    }

    @Override
    public final V onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; viewType is
        // ignored, so every row uses the same layout.
        return (V) this.createViewHolder(LayoutInflater.from(parent.getContext()).inflate(this.layoutResId, parent, false));
    }

    public final List<T> getItems() {
        return this.items;
    }

    @Override
    public final int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }
}
