/*
 * Dialog for picking one or more directories. It opens at external storage, lists the
 * subdirectories of the current directory, and lets the user check entries or tap them to descend.
 * Tapping the leading parent entry or the home button goes through loadDirectory, which clears the
 * selection, lists on ThreadPools.EXECUTOR and hands the sorted list to the adapter. The OK
 * button's enabled style tracks whether anything is checked, and the caller's OK listener reads
 * the choice through getSelectedFilesList.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileChooserDialog extends BaseDialog {
	// Marker entry shown at the top of the list to go up one directory
	public static final File PARENT_DIR = new File("..");

	public TextView titleView;
	public FrameLayout listContainer;
	public View progressView;
	public int textColor;
	public Drawable folderIcon, backIcon;

	/**
	 * Cleared on every directory load, so a selection only ever covers the directory currently
	 * shown.
	 */
	public final Set<File> selectedFiles = new HashSet<>();
	public FileListAdapter adapter;
	/**
	 * Compared by reference in onPostExecute to drop listings for directories the user has already
	 * left.
	 */
	public File currentDir;

	public final class ViewHolder {
		public TextView nameView;
		public ImageView iconView;
		public CheckBox checkBox;
	}

	public class FileListAdapter extends InflatingArrayAdapter<File> {
		public boolean compactMode;

		public FileListAdapter(Context context) {
			super(context, LayoutIds.folder_entry);
			compactMode = ThemeUtils2.isCustomThemeEnabled(context);
		}

		@Override
		public View createItemView(ViewGroup parent, int position) {
			View view = super.createItemView(parent, position);

			ViewHolder vh = new ViewHolder();
			vh.nameView = view.findViewById(ViewIds.name);
			vh.iconView = view.findViewById(ViewIds.icon);
			vh.checkBox =  view.findViewById(ViewIds.button);
			if (compactMode) {
				ThemeTints.tintCheckBox(vh.checkBox);
			}

			// Stored as the tag so bindView reuses the looked-up views when the row is recycled.
			view.setTag(vh);
			return view;
		}

		@Override
		public void bindView(View view, Context context, final File file) {
			ViewHolder vh = (ViewHolder) view.getTag();
			vh.nameView.setText(file.getName());

			// Identity check, so only the shared marker instance gets the back icon and no
			// checkbox.
			if (file == PARENT_DIR) {
				vh.iconView.setImageDrawable(backIcon);
				vh.checkBox.setVisibility(View.INVISIBLE);
				// Clearing the listener keeps a recycled row from changing the selection for the
				// file it showed before.
				vh.checkBox.setOnCheckedChangeListener(null);
			} else {
				vh.iconView.setImageDrawable(folderIcon);
				vh.checkBox.setVisibility(View.VISIBLE);
				vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked)
							selectedFiles.add(file);
						else
							selectedFiles.remove(file);
						updateOkEnabled();
					}
				});
				// The new listener is attached before setChecked, so any change this triggers adds
				// or removes this file, matching its current state, rather than the row's previous
				// file.
				vh.checkBox.setChecked(selectedFiles.contains(file));
			}
		}
	}

	public FileChooserDialog(Context context, DialogInterface.OnClickListener okCallback) {
		super(context);
		// The secondary text color tints both list icons and, in onCreate, the home icon.
		textColor = AppUtils.getThemeAttrValue(context, android.R.attr.textColorSecondary);
		folderIcon = AppUtils.getTintedDrawable(context, DrawableRes.ve_folder_mini, textColor);
		backIcon = AppUtils.getTintedDrawable(context, DrawableRes.ve_left, textColor);

		setCanceledOnTouchOutside(false);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(StringRes.ok), okCallback);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(StringRes.cancel), (DialogInterface.OnClickListener) null);
	}

	/**
	 * Returns a copy, so later checkbox changes do not alter the list handed out.
	 */
	public List<File> getSelectedFilesList() {
		return new ArrayList<>(selectedFiles);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		updateLayoutHeight(newConfig);
	}

	public final void updateOkEnabled() {
		AppUtils.setButtonEnabledStyle(getButton(DialogInterface.BUTTON_POSITIVE), !selectedFiles.isEmpty());
	}

	public final void loadDirectory(final File dir) {
		// Selection and OK state reset before listing starts, so the button shows as disabled
		// while the new directory loads.
		selectedFiles.clear();
		currentDir = dir;
		titleView.setText(dir.getPath());
		updateOkEnabled();

		new AsyncTask<Void, Void, List<File>>() {
			@Override
			public List<File> doInBackground(Void... params) {
				List<File> content = new ArrayList<>();

				File[] files = null;
				try {
					// listFiles may return null, for example for an unreadable directory, and any
					// throw is swallowed; either way only the volume entries remain.
					files = dir.listFiles();
				} catch (Throwable ignored) {}
				if (files != null) {
					for (File file : files) {
						if (file.isDirectory()) {
							content.add(file);
						}
					}
				}

				// StorageVolumes may add further entries for dir before sorting.
				StorageVolumes.addVolumeFiles(getContext(), dir, content);

				AppUtils.sortSafely(content, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}
				});

				// Inserted after sorting so the parent entry stays first; a root directory has no
				// parent and gets none.
				if (dir.getParent() != null) {
					content.add(0, PARENT_DIR);
				}
				return content;
			}

			@Override
			public void onPostExecute(List<File> files) {
				super.onPostExecute(files);
				// A newer loadDirectory call has replaced currentDir, so this result is dropped
				// and the progress view stays up for the newer load.
				if (dir != currentDir) {
					return;
				}
				adapter.setItems(files);
				adapter.notifyDataSetChanged();
				progressView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onPreExecute() {
				super.onPreExecute();
				progressView.setVisibility(View.VISIBLE);
			}
		}.executeOnExecutor(ThreadPools.EXECUTOR);
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		View titleLayout = inflater.inflate(LayoutIds.path_title, null, false);
		titleView = titleLayout.findViewById(ViewIds.title);
		titleView.setSelected(true);

		ImageView homeImage = titleLayout.findViewById(ViewIds.homeImage);
		// mutate keeps the color filter from affecting other users of the same drawable resource.
		Drawable icon = getContext().getResources().getDrawable(DrawableRes.ic_home).mutate();
		icon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
		homeImage.setImageDrawable(icon);

		titleLayout.findViewById(ViewIds.homeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDirectory(Environment.getExternalStorageDirectory());
			}
		});
		setCustomTitle(titleLayout);

		View contentLayout = inflater.inflate(LayoutIds.directory, null, false);
		listContainer = contentLayout.findViewById(ViewIds.frame);
		progressView = contentLayout.findViewById(ViewIds.progress);

		ListView listView = contentLayout.findViewById(ViewIds.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File selectedFile = (File) parent.getItemAtPosition(position);
				if (selectedFile == PARENT_DIR) {
					// getParentFile is non-null here because the parent entry is only added when
					// getParent is non-null.
					loadDirectory(currentDir.getParentFile());
				} else if (selectedFile.isDirectory()) {
					loadDirectory(selectedFile);
				}
			}
		});
		adapter = new FileListAdapter(getContext());
		listView.setAdapter(adapter);

		Configuration config = getContext().getResources().getConfiguration();
		// listContainer must already be found, because updateLayoutHeight sets its layout params.
		updateLayoutHeight(config);
		setDialogView(contentLayout);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so reopening the dialog returns to external storage.
		loadDirectory(Environment.getExternalStorageDirectory());
	}

	public final void updateLayoutHeight(Configuration config) {
		// Heights are in dp: an 800 dp portrait phone gets min(800 − 130, 480) = 480, and a 400 dp
		// landscape one gets 270. Tablets subtract 150 instead.
		int height = config.screenHeightDp;
		boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

		int maxSize = AppUtils.isSmallestWidthTablet(config) ? 150 : 130;
		if (!landscape)
			height = Math.min(height - maxSize, (int) (0.6 * height));
		else
			height = height - maxSize;

		// -1 is MATCH_PARENT for the width, and the dp height is converted to pixels with the
		// display metrics.
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(-1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getContext().getResources().getDisplayMetrics()));
		listContainer.setLayoutParams(layoutParams);
	}
}
