/*
 * Presents a menu's items as a list view. getMenuView inflates the expanded menu layout once,
 * attaches a shared MenuItemAdapter and makes this presenter the click listener, so each click
 * reaches the menu's O with the clicked item. The inner adapter reads items from menu.B(), skips
 * the first itemOffset of them and hides the one that is menu.x(), and it recomputes that hidden
 * position on every notifyDataSetChanged. e binds the menu and context, while k and f save and
 * restore the list view's hierarchy state through a Bundle under one key.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.view.menu.ExpandedMenuView;

import java.util.ArrayList;

public class ExpandedMenuPresenter
    implements MenuPresenter, AdapterView.OnItemClickListener
{
    public Context context;
    public LayoutInflater inflater;
    public MenuBuilder menu;
    public int itemLayoutRes;
    public MenuItemAdapter adapter;
    /**
     * When nonzero, e wraps the context it is given in a ContextThemeWrapper with this theme.
     */
    public int themeRes;
    public MenuPresenter.Callback callback;
    public ExpandedMenuView menuView;
    public int menuId;
    /**
     * The adapter leaves out this many leading items of menu.B().
     */
    public int itemOffset;

    public ExpandedMenuPresenter(int paramInt1, int paramInt2)
    {
        this.itemLayoutRes = paramInt1;
        this.themeRes = paramInt2;
    }

    /**
     * Passes theme 0, so e later keeps the passed context instead of wrapping it.
     */
    public ExpandedMenuPresenter(Context paramContext, int paramInt)
    {
        this(paramInt, 0);
        this.context = paramContext;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * The adapter's constructor reads menu.x(), so e must have set menu before this first runs.
     */
    public ListAdapter getAdapter()
    {
        if (this.adapter == null)
            this.adapter = new MenuItemAdapter();
        return this.adapter;
    }

    @Override
    public void b(MenuBuilder paramMenuBuilder, boolean paramBoolean)
    {
        if (this.callback != null)
            this.callback.b(paramMenuBuilder, paramBoolean);
    }

    /**
     * Inflated once with attachToRoot false and reused afterwards. Its adapter is the same
     * instance that getAdapter returns.
     */
    public MenuView2 getMenuView(ViewGroup paramViewGroup)
    {
        if (this.menuView == null)
        {
            this.menuView = ((ExpandedMenuView)this.inflater.inflate(AppCompatLayouts.abc_expanded_menu_layout, paramViewGroup, false));
            if (this.adapter == null)
                this.adapter = new MenuItemAdapter();
            this.menuView.setAdapter(this.adapter);
            this.menuView.setOnItemClickListener(this);
        }
        return this.menuView;
    }

    @Override
    public int d()
    {
        return this.menuId;
    }

    @Override
    public void e(Context paramContext, MenuBuilder paramMenuBuilder)
    {
        // A theme always wins: the new context is wrapped and a fresh inflater is made. Without a
        // theme, the context is replaced only when one was already set, and an existing inflater
        // is kept.
        if (this.themeRes != 0)
        {
            this.context = new ContextThemeWrapper(paramContext, this.themeRes);
            this.inflater = LayoutInflater.from(this.context);
        }
        else if (this.context != null)
        {
            this.context = paramContext;
            if (this.inflater == null)
                this.inflater = LayoutInflater.from(this.context);
        }
        this.menu = paramMenuBuilder;
        // Refreshing also recomputes which item is hidden for the new menu.
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    @Override
    public void f(Parcelable paramParcelable)
    {
        // The cast is unchecked, so the Parcelable must be the Bundle that k produced.
        restoreHierarchyState((Bundle)paramParcelable);
    }

    @Override
    public boolean g(SubMenuBuilder2 paramSubMenu)
    {
        // A submenu with no visible items returns false. Otherwise it goes to a new
        // MenuDialogPresenter's showDialog and then to the callback's c.
        if (!paramSubMenu.hasVisibleItems())
            return false;
        new MenuDialogPresenter(paramSubMenu).showDialog(null);
        if (this.callback != null)
            this.callback.c(paramSubMenu);
        return true;
    }

    @Override
    public void i(boolean paramBoolean)
    {
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    @Override
    public void n(MenuPresenter.Callback paramCallback)
    {
        this.callback = paramCallback;
    }

    @Override
    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
    {
        // The list position is a row number, and getItem maps it back past itemOffset and the
        // hidden item before it is passed to O along with this presenter.
        this.menu.O(this.adapter.getItem(paramInt), this, 0);
    }

    public void restoreHierarchyState(Bundle paramBundle)
    {
        // Nothing happens when the key is absent. menuView is used without a null check, so the
        // view must already exist.
        SparseArray localSparseArray = paramBundle.getSparseParcelableArray("android:menu:list");
        if (localSparseArray != null)
            this.menuView.restoreHierarchyState(localSparseArray);
    }

    public void saveHierarchyState(Bundle paramBundle)
    {
        SparseArray<Parcelable> localSparseArray = new SparseArray<>();
        if (this.menuView != null)
            this.menuView.saveHierarchyState(localSparseArray);
        // An empty array is still stored when no view exists yet.
        paramBundle.putSparseParcelableArray("android:menu:list", localSparseArray);
    }

    @Override
    public boolean j()
    {
    	return false;
    }

    @Override
    public boolean l(MenuBuilder paramMenuBuilder, MenuItem2 paramMenuItem)
    {
    	return false;
    }

    @Override
    public boolean m(MenuBuilder paramMenuBuilder, MenuItem2 paramMenuItem)
    {
    	return false;
    }

    @Override
    public Parcelable k()
    {
        // Returns null until getMenuView has created the view.
        if (this.menuView == null)
            return null;
        Bundle localBundle = new Bundle();
        saveHierarchyState(localBundle);
        return localBundle;
    }
    
    public class MenuItemAdapter extends BaseAdapter
    {
        /**
         * Index in menu.B() of the item to hide, or -1 when there is none.
         */
        public int checkedIndex = -1;

        public MenuItemAdapter()
        {
            updateCheckedIndex();
        }

        @Override
        public int getCount()
        {
            // Example: 5 items, itemOffset 0 and checkedIndex 2 give 4 rows, while checkedIndex -1
            // gives 5.
            int i = ExpandedMenuPresenter.this.menu.B().size() - ExpandedMenuPresenter.this.itemOffset;
            if (this.checkedIndex < 0)
                return i;
            i--;
            return i;
        }

        @Override
        public MenuItem2 getItem(int paramInt)
        {
            ArrayList<MenuItem2> localArrayList = ExpandedMenuPresenter.this.menu.B();
            // Example: with itemOffset 0 and checkedIndex 2, row 1 stays index 1 while rows 2 and
            // 3 map to indices 3 and 4.
            int i = paramInt + ExpandedMenuPresenter.this.itemOffset;
            // the expanded item is skipped
            if (this.checkedIndex >= 0 && i >= this.checkedIndex)
                i++;
            return localArrayList.get(i);
        }

        @Override
        public long getItemId(int paramInt)
        {
            return paramInt;
        }

        @Override
        public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
        {
            // Recycled views are reused. The layout in itemLayoutRes must implement
            // MenuView2.ItemView for the cast.
            if (paramView == null)
                paramView = ExpandedMenuPresenter.this.inflater.inflate(ExpandedMenuPresenter.this.itemLayoutRes, paramViewGroup, false);
            ((MenuView2.ItemView)paramView).initialize(getItem(paramInt), 0);
            return paramView;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Recomputed before the base notification, so the list reads counts that already
            // exclude the hidden item.
            updateCheckedIndex();
            super.notifyDataSetChanged();
        }

        public void updateCheckedIndex()
        {
            // Matches by identity, so the first element that is the same object as menu.x() gets
            // hidden. A null x() or no match resets the index to -1.
            MenuItem2 localMenuItem = ExpandedMenuPresenter.this.menu.x();
            if (localMenuItem != null)
            {
                ArrayList<MenuItem2> localArrayList = ExpandedMenuPresenter.this.menu.B();
                int i = localArrayList.size();
                for (int j = 0; j < i; j++)
                {
                    if ((MenuItem2)localArrayList.get(j) == localMenuItem)
                    {
                        this.checkedIndex = j;
                        return;
                    }
                }
            }
            this.checkedIndex = -1;
        }
    }
}
