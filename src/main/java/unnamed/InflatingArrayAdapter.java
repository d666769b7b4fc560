/*
 * Base adapter that shows a List in an AdapterView, with subclasses supplying bindView. getView
 * reuses a recycled row view, or inflates layoutResId into a new view without attaching it to the
 * parent, then binds the item at that position. The item id is simply the position. setItems only
 * swaps the list reference and notifies no observers.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

public abstract class InflatingArrayAdapter<T> extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public List<T> items;
    public int layoutResId;

    public abstract void bindView(View view, Context context, T t);

    @Override // android.widget.Adapter
    public long getItemId(int i) {
        return i;
    }

    public List<T> getItems() {
        return this.items;
    }

    public View createItemView(ViewGroup viewGroup, int i) {
        return this.inflater.inflate(layoutResId, viewGroup, false);
    }

    public void setItems(List<T> list) {
        this.items = list;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.items.size();
    }

    @Override // android.widget.Adapter
    public T getItem(int i) {
        // A position past the end returns null, and getView then returns the row without binding
        // it.
        if (i < getCount()) {
            return this.items.get(i);
        }
        return null;
    }

    public InflatingArrayAdapter(Context context, int resource) {
        // Starts with an immutable empty list, so content must arrive through setItems rather than
        // by adding to items.
        this(context, resource, Collections.emptyList());
    }

    public InflatingArrayAdapter(Context context, int resource, List<T> list) {
        this.context = context;
        this.items = list;
        this.layoutResId = resource;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override // android.widget.Adapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        View createItemView = view == null ? createItemView(viewGroup, i) : view;
        T item = getItem(i);
        if (item != null) {
            bindView(createItemView, this.context, item);
        }
        return createItemView;
    }
}
