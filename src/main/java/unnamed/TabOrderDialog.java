/*
 * Lets the user choose which tabs appear and in what order. onCreate loads the saved tabs into a
 * RecyclerView adapter and attaches an ItemTouchHelper so rows can be dragged by their handle,
 * while row and checkbox taps flip each tab's checked flag in place. The adapter's list is the
 * working copy: OK saves it through TabStore and, when the base context is a MusicActivity, asks
 * it to rebuild its navigation menu, while Cancel saves nothing. Each toggle rescans the list so
 * OK stays enabled only while some tab is checked, and dismissing the dialog detaches and clears
 * the RecyclerView.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import dall.studio.Dall.Player.MusicActivity;
import dall.studio.Dall.Player.view.RippleView;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TabOrderDialog extends TitledDialog {
    /**
     * Drag-handle icon tinted once with the secondary text colour and shared by every row.
     */
    public final Drawable dragIcon;
    public TabAdapter adapter;
    /**
     * Background for the row being dragged: translucent black on light themes, translucent white
     * on dark ones.
     */
    public int highlightColor;
    /**
     * Null until onCreate, which is why the handle's touch listener checks it before starting a
     * drag.
     */
    public ItemTouchHelper touchHelper;
    public boolean useTint;
    public RecyclerView recyclerView;

    public TabOrderDialog(Context context) {
        super(context);
        int textColor = AppUtils.getThemeAttrValue(context, android.R.attr.textColorSecondary);
        dragIcon = AppUtils.getTintedDrawable(context, DrawableRes.ve_drag, textColor);
        highlightColor = Color.parseColor(ThemeUtils.isLightTheme(getContext()) ? "#24000000" : "#24FFFFFF");
        useTint = ThemeUtils2.isCustomThemeEnabled(context);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Releasing the adapter and animator on dismiss lets the list let go of its rows;
                // the null check covers a dismiss before onCreate or a second dismiss.
                if (TabOrderDialog.this.recyclerView != null) {
                    recyclerView.setItemAnimator(null);
                    recyclerView.setAdapter(null);
                    recyclerView = null;
                }
            }
        });
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(StringRes.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both drag order and checked flags live in the adapter's list, so saving getItems
                // captures both kinds of edit.
                TabStore.saveTabs(getContext(), adapter.getItems());
                if (getBaseContext2() instanceof MusicActivity) {
                    ((MusicActivity) getBaseContext2()).populateNavMenu();
                }
            }
        });
        // Cancel has no listener, so TabStore is left unchanged.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(StringRes.cancel), (DialogInterface.OnClickListener) null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(StringRes.change_tabs);
        // Inflated with no parent; setView runs before super.onCreate so the content is in place
        // when the base dialog is created.
        View view = LayoutInflater.from(getContext()).inflate(LayoutIds.tab_dialog, null, false);
        recyclerView = (RecyclerView) view.findViewById(ViewIds.recycler_view);
        recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getContext()));
        adapter = new TabAdapter(TabStore.loadTabs(getContext()));
        recyclerView.setAdapter(adapter);
        // The callback is given the adapter, which receives row moves through onItemMove.
        touchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter));
        touchHelper.attachToRecyclerView(recyclerView);
        setView(view);
        super.onCreate(savedInstanceState);
    }

    public class TabAdapter extends BaseListAdapter<TabItem, TabViewHolder> implements SwipeDragListener {
        public TabAdapter(List<TabItem> tabItems) {
            super(LayoutIds.tab_item, tabItems);
        }

        @Override
        public void bindItem(TabViewHolder holder, TabItem tabItem) {
            TabViewHolder.getTitle(holder).setText(tabItem.title);
            // Listeners are removed before setChecked so restoring a recycled row's checkbox can't
            // fire the previous tab's listener and flip the wrong tab.
            TabViewHolder.getRipple(holder).setOnClickListener(null);
            TabViewHolder.getCheckBox(holder).setOnCheckedChangeListener(null);
            TabViewHolder.getCheckBox(holder).setChecked(tabItem.checked);
            // One listener serves both the whole-row tap and the checkbox itself.
            final TabCheckListener checkListener = new TabCheckListener(tabItem, TabViewHolder.getCheckBox(holder));
            TabViewHolder.getRipple(holder).setOnClickListener(checkListener);
            TabViewHolder.getCheckBox(holder).setOnCheckedChangeListener(checkListener);
            // Touching the drag handle starts dragging the row
            TabViewHolder.getAnchorIcon(holder).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Action 0 is ACTION_DOWN, so a drag starts as soon as the handle is pressed;
                    // returning false leaves the touch unconsumed.
                    if (MotionEventCompat.getActionMasked(motionEvent) == 0 && getTouchHelper(TabOrderDialog.this) != null) {
                        getTouchHelper(TabOrderDialog.this).startDrag(holder);
                    }
                    return false;
                }
            });
        }

        @Override
        public TabViewHolder createViewHolder(View view) {
            return new TabViewHolder(view);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            List<TabItem> tabItems = getItems();
            if (tabItems != null) {
                int amount = tabItems.size();
                // Out-of-range positions are refused: with 4 tabs a move from 2 to 4 returns false
                // and leaves the list unchanged.
                if (fromPosition < 0 || toPosition < 0 || fromPosition >= amount || toPosition >= amount) {
                    return false;
                }
                // Swap exchanges the two entries; for neighbouring positions, such as a drag step
                // from 1 to 2, that is the same as moving one row by one place.
                Collections.swap(tabItems, fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
                return true;
            }
            return false;
        }

        /**
         * Nothing to do at the adapter level; the highlight is cleared by the holder's own
         * onDragEnd.
         */
        @Override
        public void onDragEnd() {

        }

        @Override
        public long getItemId(int position) {
            TabItem tabItem = getItem(position);
            // Stable id from the tab, or -1 when there is no item at that position.
            return tabItem != null ? tabItem.id : -1;
        }
    }

    /**
     * bindViews looks up the row's child views and applies the tint and drag icon; the drag
     * callbacks switch the content background between the highlight and transparent.
     */
    public class TabViewHolder extends BaseViewHolder implements DragViewHolder {
        public ImageView anchorIcon;
        public CheckBox checkBox;
        public View content;
        public RippleView ripple;
        public TextView title;

        public TabViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            content = view.findViewById(ViewIds.content);
            ripple = (RippleView) view.findViewById(ViewIds.ripple);
            anchorIcon = (ImageView) view.findViewById(ViewIds.anchor);
            title = (TextView) view.findViewById(ViewIds.text);
            checkBox = (CheckBox) view.findViewById(ViewIds.checkbox);
            if (TabOrderDialog.this.useTint) {
                ThemeTints.tintCheckBox(checkBox);
            }
            anchorIcon.setImageDrawable(TabOrderDialog.this.dragIcon);
        }

        @Override
        public void onDragEnd() {
            // 0 is fully transparent, removing the drag highlight.
            content.setBackgroundColor(0);
        }

        @Override
        public void onDragStart() {
            content.setBackgroundColor(TabOrderDialog.this.highlightColor);
        }

        public static RippleView getRipple(TabViewHolder holder) {
            return holder.ripple;
        }

        public static TextView getTitle(TabViewHolder holder) {
            return holder.title;
        }

        public static CheckBox getCheckBox(TabViewHolder holder) {
            return holder.checkBox;
        }

        public static ImageView getAnchorIcon(TabViewHolder holder) {
            return holder.anchorIcon;
        }
    }

    public class TabCheckListener implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        public CheckBox checkBox;
        public TabItem tab;

        public TabCheckListener(TabItem tabItem, CheckBox checkBox) {
            this.tab = tabItem;
            this.checkBox = checkBox;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Copies the checkbox state into the tab, then rechecks the OK button.
            tab.checked = b;
            refreshOkButton(TabOrderDialog.this);
        }

        @Override
        public void onClick(View view) {
            // A row tap flips the flag and pushes it to the checkbox; that setChecked fires
            // onCheckedChanged with the same value, so the flag stays put and OK is refreshed
            // twice.
            tab.checked = !tab.checked;
            checkBox.setChecked(tab.checked);
            refreshOkButton(TabOrderDialog.this);
        }
    }

    // The OK button is only enabled while at least one tab is checked
    public final void updateOkButton() {
        // Starts true and the loop stops at the first checked tab; reaching the end sets false.
        // For flags false, true, false it stops at the second tab and stays enabled, while an
        // empty list disables OK.
        boolean enabled = true;
        Iterator<TabItem> iterator = adapter.getItems().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                enabled = false;
                break;
            } else if (iterator.next().checked) {
                break;
            }
        }
        AppUtils.setButtonEnabledStyle(getButton(DialogInterface.BUTTON_POSITIVE), enabled);
    }

    /**
     * Static accessors that read and write the dialog's fields from outside an instance;
     * refreshOkButton simply calls updateOkButton.
     */
    public static RecyclerView getRecyclerView(TabOrderDialog tabOrderDialog) {
        return tabOrderDialog.recyclerView;
    }

    public static RecyclerView setRecyclerView(TabOrderDialog tabOrderDialog, RecyclerView recyclerView) {
        tabOrderDialog.recyclerView = recyclerView;
        return recyclerView;
    }

    public static TabAdapter getAdapter(TabOrderDialog tabOrderDialog) {
        return tabOrderDialog.adapter;
    }

    public static boolean isUseTint(TabOrderDialog tabOrderDialog) {
        return tabOrderDialog.useTint;
    }

    public static Drawable getDragIcon(TabOrderDialog tabOrderDialog) {
        return tabOrderDialog.dragIcon;
    }

    public static int getHighlightColor(TabOrderDialog tabOrderDialog) {
        return tabOrderDialog.highlightColor;
    }

    public static ItemTouchHelper getTouchHelper(TabOrderDialog tabOrderDialog) {
        return tabOrderDialog.touchHelper;
    }

    public static void refreshOkButton(TabOrderDialog tabOrderDialog) {
        tabOrderDialog.updateOkButton();
    }
}
