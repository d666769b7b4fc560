/*
 * Shows the folder paths kept in BlacklistStore and lets the user add or remove them. refresh
 * re-reads the store and rebinds the list; the add menu item opens a FileChooserDialog whose
 * confirm button stores each selected path. Each row's button deletes its folder on click or long
 * click. Every change is followed by refresh, so the list always mirrors the database. The dialog
 * field holds the open chooser so that configuration changes can reach it, and it is cleared on
 * dismiss.
 */
package dall.studio.Dall.Player;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import unnamed.BaseListAdapter;
import unnamed.BaseViewHolder;
import unnamed.BlacklistStore;
import unnamed.DrawableRes;
import unnamed.FileChooserDialog;
import unnamed.LayoutIds;
import unnamed.Logger2;
import unnamed.Refreshable;
import unnamed.AppUtils;
import unnamed.StringRes;
import unnamed.ViewIds;

public class ExcludeActivity extends MusicActivity implements Refreshable {

	public TextView emptyView;
	public RecyclerView folderList;
	public FolderAdapter folderAdapter;
	/**
	 * Non-null only while a chooser dialog is open.
	 */
	public FileChooserDialog dialog;

	/**
	 * Folders are re-read from the database on every call. The adapter is created once and later
	 * given the new items. The empty view shows only when getItemCount() returns 0 or less.
	 */
	@Override
	public void refresh() {
		List<String> folders = BlacklistStore.getFolders(getDatabaseHelper());

		if (folderAdapter == null) {
			folderAdapter = new FolderAdapter(folders);
			folderList.setAdapter(folderAdapter);
		} else {
			folderAdapter.setItems(folders);
			folderAdapter.notifyDataSetChanged();
		}

		emptyView.setVisibility(folderAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void setupContent(Bundle savedInstanceState) {
		setContentView(LayoutIds.exclude);

		setTitle(StringRes.exclude_folder);

		folderList = (RecyclerView) findViewById(ViewIds.recycler_view);
		folderList.setLayoutManager(AppUtils.createLinearLayoutManager(this));
		emptyView = (TextView) findViewById(ViewIds.empty_view);
		emptyView.setText(StringRes.no_folder_excluded);

		// refresh uses folderList and emptyView, so both must be looked up before this call.
		refresh();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded only to an open chooser; the field is null once the dialog is dismissed.
		if (dialog != null) dialog.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The id ViewIds.menu_add is matched in onOptionsItemSelected to open the chooser.
		MenuItem item = menu.add(0, ViewIds.menu_add, 0, StringRes.add);
		/* icon */
		item.setIcon(DrawableRes.ic_add_24dp);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setTooltipText(item, getText(StringRes.add));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == ViewIds.menu_add) {
			/* FileChooserDialog */
			try {
				dialog = new FileChooserDialog(this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						SQLiteOpenHelper helper = getDatabaseHelper();
						// Each selected file's path is added in turn; how duplicates are treated
						// is up to BlacklistStore.addFolder.
						for (File file : ((FileChooserDialog) d).getSelectedFilesList()) {
							BlacklistStore.addFolder(helper, file.getPath());
						}
						refresh();
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// Drops the reference so later configuration changes are not sent to a
						// dismissed dialog.
						dialog = null;
					}
				});
				dialog.show();
			} catch (IllegalStateException e) {
				// A failure while creating or showing the dialog is logged, and the menu click is
				// still reported as handled.
				Logger2.logError(e);
			}
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	// ADAPTER
	public class FolderAdapter extends BaseListAdapter<String, FolderViewHolder> {

		public Drawable iconDrawable;
		public Drawable closeDrawable;

		/**
		 * The two drawables are built once per adapter and shared by every row.
		 */
		public FolderAdapter(List<String> folders) {
			super(LayoutIds.folder_exclude, folders);
			int color = AppUtils.getThemeAttrValue(ExcludeActivity.this, android.R.attr.textColorSecondary);
			iconDrawable = AppUtils.getTintedDrawable(ExcludeActivity.this, DrawableRes.ve_folder_mini, color);
			// mutate() gives this drawable its own state, so the color filter does not tint other
			// drawables loaded from the same resource.
			closeDrawable = ContextCompat.getDrawable(ExcludeActivity.this, DrawableRes.notification_close_normal).mutate();
			closeDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}

		@Override
		public FolderViewHolder createViewHolder(View itemView) {
			return new FolderViewHolder(itemView);
		}

		@Override
		public void bindItem(FolderViewHolder holder, String path) {
			FolderViewHolder.getIconView(holder).setImageDrawable(iconDrawable);
			FolderViewHolder.getButtonView(holder).setImageDrawable(closeDrawable);
			FolderViewHolder.getText2View(holder).setText(path);
			// The title is the part after the last separator: "/storage/music/podcasts" shows
			// "podcasts". A path with no separator is shown whole, and a trailing separator gives
			// an empty title.
			int slash = path.lastIndexOf(File.separator);
			FolderViewHolder.getText1View(holder).setText(slash < 0 ? path : path.substring(slash + 1));
			// A new listener on each bind keeps the button tied to the row's current path after
			// recycling.
			FolderClickListener listener = new FolderClickListener(path);
			(FolderViewHolder.getButtonView(holder)).setOnClickListener(listener);
			(FolderViewHolder.getButtonView(holder)).setOnLongClickListener(listener);
		}
	}

	// HOLDER
	public static class FolderViewHolder extends BaseViewHolder {

		public ImageView iconView;
		public ImageView buttonView;
		public TextView text1View;
		public TextView text2View;

		public FolderViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bindViews(View itemView) {
			// Looks up the row's views by id; the static getters below return them.
			iconView = (ImageView) itemView.findViewById(ViewIds.icon);
			buttonView = (ImageView) itemView.findViewById(ViewIds.button);
			text1View = (TextView) itemView.findViewById(ViewIds.text1);
			text2View = (TextView) itemView.findViewById(ViewIds.text2);
		}

		public static ImageView getIconView(FolderViewHolder holder) {
			return holder.iconView;
		}

		public static ImageView getButtonView(FolderViewHolder holder) {
			return holder.buttonView;
		}

		public static TextView getText2View(FolderViewHolder holder) {
			return holder.text2View;
		}

		public static TextView getText1View(FolderViewHolder holder) {
			return holder.text1View;
		}
	}

	// CLICK
	public class FolderClickListener implements View.OnClickListener, View.OnLongClickListener {

		public final String path;

		public FolderClickListener(String path) {
			this.path = path;
		}

		@Override
		public void onClick(View v) {
			BlacklistStore.removeFolder(getDatabaseHelper(), path);
			refresh();
		}

		@Override
		public boolean onLongClick(View v) {
			onClick(v);
			return true;
		}
	}

	/**
	 * Returns the dialog it stored.
	 */
	public static FileChooserDialog setDialog(ExcludeActivity activity, FileChooserDialog dialog) {
		activity.dialog = dialog;
		return dialog;
	}

}
