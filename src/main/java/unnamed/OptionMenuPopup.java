/*
 * Shows a drop-down popup listing groups of radio-style options under a title header, with
 * dividers between groups. The constructor flattens the groups into one adapter list where null
 * marks a divider, wires clicks to check the clicked option within its group, dismiss the popup
 * and notify the listener, and sizes the window up front from fixed row heights and measured
 * widths. showAt or showBelow then anchor it to a view. Checked state lives on the MenuOption
 * objects, so clicks and selectItem change the caller's options.
 */
package unnamed;

import android.annotation.SuppressLint;
import androidx.core.widget.PopupWindowCompat;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Option menu popup
 */
public class OptionMenuPopup {

	public final PopupWindow popupWindow;
	public final OptionSelectListener listener;
	public final OptionMenuAdapter adapter;

	public interface OptionSelectListener {

		void onOptionSelected(int value);
	}

	@SuppressLint("PrivateResource")
	public OptionMenuPopup(Context context, int titleResId,
						   OptionSelectListener listener, List<List<MenuOption>> ops) {
		this.listener = listener;
		// initialize the option menu
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(LayoutIds.option_menu, null);
		final ListView lv = view.findViewById(ViewIds.listView);
		lv.setDivider(null);
		// option popup header
		View header = li.inflate(LayoutIds.option_header, lv, false);
		TextView title = header.findViewById(ViewIds.title);
		title.setText(titleResId);
		// Passing false makes the header unclickable; it also shifts list positions by one, which
		// is why the click handler asks parent.getItemAtPosition instead of indexing the adapter.
		lv.addHeaderView(header, null, false);
		// option popup adapter
		this.adapter = new OptionMenuAdapter(context, ops);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				// Header and divider rows are not MenuOption instances, so clicks on them do
				// nothing.
				if (item instanceof MenuOption) {
					final MenuOption option = (MenuOption) item;
					// The check is updated before the listener runs, so a listener that reads the
					// options already sees the new selection.
					selectItem(option.group, option.value);
					dismiss();
					if (listener != null) {
						listener.onOptionSelected(option.value);
					}
				}
			}
		});
		// create popup window
		popupWindow = new PopupWindow(context, null, android.R.attr.popupMenuStyle);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(view);
		popupWindow.setOutsideTouchable(true);
		// measure sizes
		int defWidth = Math.round(context.getResources().getDisplayMetrics().density * 196);
		int itemHeight = context.getResources().getDimensionPixelOffset(DimenRes.option_height);
		int dividerHeight = context.getResources().getDimensionPixelOffset(DimenRes.divider_height);
		// UNSPECIFIED specs let each row report its natural width.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int width = 0, height = 0;
		// Height is summed from fixed dimensions, not measured heights: one option_height for the
		// header, one per option and divider_height per divider. Groups [a,b] and [c] give 4 ×
		// option_height plus one divider_height.
		height += itemHeight * 1; // header
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null) {
				// Rows are built here only to read their measured width.
				View itemView = adapter.getView(i, null, lv);
				itemView.measure(widthSpec, heightSpec);
				height += itemHeight;
				width = Math.max(width, itemView.getMeasuredWidth());
			} else {
				height += dividerHeight;
			}
		}
		width = Math.max(defWidth, width);
		// resize for padding
		Drawable bg = popupWindow.getBackground();
		if (bg != null) {
			Rect r = new Rect();
			bg.getPadding(r);
			// Background padding is added to both dimensions so the content is not clipped by the
			// window edge.
			height += r.top + r.bottom;
			width += r.left + r.right;
		}
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);
		// The popup does not interact with the soft keyboard.
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public void selectItem(int group, int value) {
		adapter.checkItem(group, value);
	}

	public final void showAt(View parent, int gravity, int xOff, int yOff) {
		PopupWindowCompat.showAsDropDown(popupWindow, parent, xOff, yOff, gravity);
	}

	@SuppressLint("RtlHardcoded")
	public void showBelow(Toolbar toolbar) {
		// Anchors to the toolbar with x offset equal to its width and y offset of minus its
		// height, applied with LEFT|BOTTOM gravity.
		showAt(toolbar, Gravity.LEFT | Gravity.BOTTOM, toolbar.getWidth(), -toolbar.getHeight());
	}

	public static class OptionMenuAdapter extends BaseAdapter {

		public final LayoutInflater inflater;
		public boolean isTinted;
		public List<MenuOption> items;

		public OptionMenuAdapter(Context context, List<List<MenuOption>> ops) {
			inflater = LayoutInflater.from(context);
			// create item group
			items = new ArrayList<>();
			if (ops != null) {
				// A divider is added before a group only when something is already listed:
				// [a,b],[c] gives a,b,null,c. An empty first group adds nothing, while an empty
				// later group leaves two adjacent nulls.
				for (List<MenuOption> o : ops) {
					if (!items.isEmpty()) {
						items.add(null); // divider between groups
					}
					items.addAll(o);
				}
			}
			// Read once here; createView uses it to decide whether radio buttons get the secondary
			// text color tint.
			this.isTinted = ThemeUtils2.isCustomThemeEnabled(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Divider rows cannot be clicked or focused.
			return getItem(position) != null;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycling from handing a divider view to an option row or the
			// reverse.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) != null ? 0 : 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view already matches this row's type, so only binding is redone.
			if (convertView == null) {
				convertView = createView(parent, position);
			}
			final Object item = getItem(position);
			if (item instanceof MenuOption) {
				bindView(convertView, (MenuOption) item);
			}
			return convertView;
		}

		public final View createView(ViewGroup parent, final int position) {
			if (getItemViewType(position) == 1) { // divider
				return inflater.inflate(LayoutIds.divider, parent, false);
			}
			final View view = inflater.inflate(LayoutIds.option_item, parent, false);

			final OptionViewHolder holder = new OptionViewHolder();
			holder.title = view.findViewById(ViewIds.title);
			holder.radio = view.findViewById(ViewIds.radio);
			if (isTinted) {
				ThemeTints.tintRadioButton(holder.radio,
						ThemeUtils.getThemeColor(view.getContext(), android.R.attr.textColorSecondary));
			}

			view.setTag(holder);
			return view;
		}

		public final void bindView(View view, MenuOption op) {
			// Divider views carry no holder tag, so they are left unbound.
			if (view.getTag() instanceof OptionViewHolder && op != null) {
				final OptionViewHolder holder = (OptionViewHolder) view.getTag();
				// Options built with a string show it; others show the string resource id.
				if (op.label == null) {
					holder.title.setText(op.id);
				} else {
					holder.title.setText(op.label);
				}
				holder.radio.setChecked(op.checked);
			}
		}

		/**
		 * Radio behaviour within one group: each option in the group is checked only if its value
		 * matches, other groups are untouched. checkItem(1, 3) leaves only value 3 checked in
		 * group 1; with no match the whole group ends unchecked. notifyDataSetChanged then rebinds
		 * the rows.
		 */
		public void checkItem(int group, int value) {
			for (MenuOption op : items) {
				if (op != null && op.group == group) {
					op.setChecked(op.value == value);
				}
			}
			notifyDataSetChanged();
		}
	}

	public static final class OptionViewHolder {

		public TextView title;
		public RadioButton radio;
	}

	/**
	 * One selectable row: value is reported to the listener, group scopes the radio behaviour, and
	 * either label or the string resource id gives its text.
	 */
	public static class MenuOption {

		public final int value;
		public final int group;
		public final String label;
		public final int id;
		public boolean checked = false;

		public MenuOption(int value, int group, int id) {
			this.value = value;
			this.group = group;
			this.id = id;
			this.label = null;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public MenuOption(int value, int group, String label) {
			this.value = value;
			this.group = group;
			this.label = label;
			// -1 marks no resource; bindView shows label whenever it is non-null, so id is then
			// unused.
			this.id = -1;
		}
	}
}
