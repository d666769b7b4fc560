/*
 * Dialog for picking the replay gain mode from three rows, Auto (marked as default), Track and
 * Album, which map to the values 0, 1 and 2. The constructor reads the saved "replayGainMode"
 * preference to preselect a row. Clicking a row only moves selectedIndex and redraws the radio
 * buttons. Only the OK button passes the chosen value on to the subclass through onModeSelected.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

public abstract class ModeDialog extends TextListDialog {
	public ModeAdapter adapter;
	public final String[] modeLabels;
	public final int[] modeValues;
	/**
	 * Index of the checked row. It stays 0 (Auto) when the stored preference matches no value; a
	 * stored 5, for example, leaves Auto selected.
	 */
	public int selectedIndex;
	
	public ModeDialog(Context context) {
		super(context);
		modeLabels = new String[3];
		modeLabels[0] = context.getString(R.string.auto) + " (" + context.getString(R.string.default_value) + ")";
		modeLabels[1] = context.getString(R.string.track_uppercase);
		modeLabels[2] = context.getString(R.string.album_uppercase);
		
		modeValues = new int[3];
		modeValues[0] = 0;
		modeValues[1] = 1;
		modeValues[2] = 2;
		
		// Reads the saved mode with 0 as the default, so a value that was never stored preselects
		// Auto.
		final int currentMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("replayGainMode", 0);
		for (int I = 0; I < modeValues.length; I++) {
			if (modeValues[I] == currentMode) {
				selectedIndex = I;
				break;
			}
		}
		
		// Only OK reports a choice, so cancelling or dismissing after clicking rows never calls
		// onModeSelected.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), (dialog, which) -> {
			// Checks that the index lies inside the three rows before mapping it to its mode
			// value.
			if (selectedIndex >= 0 && selectedIndex < modeValues.length) {
				int modeValue = modeValues[selectedIndex];
				onModeSelected(modeValue);
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
	}
	
	@Nullable
	@Override
	public String getMessageText() {
		return null;
	}
	
	@StringRes
	@Override
	public int getTitleResId() {
		return R.string.replay_gain_mode;
	}
	
	@Override
	public void populateList(ListView listView) {
		// The adapter is kept in the field so the click listener can refresh it; getView compares
		// each position with selectedIndex to decide which radio button is checked.
		listView.setAdapter(adapter = new ModeAdapter(getContext()));
		listView.setOnItemClickListener((parent, view, position, id) -> {
			selectedIndex = position;
			// Redraws every row, which clears the radio button that was checked before and checks
			// the one just clicked.
			adapter.notifyDataSetChanged();
		});
	}
	
	public abstract void onModeSelected(int newMode);
	
	public class ModeAdapter extends ArrayAdapter<String> {
		/**
		 * Both values are read once, when the adapter is built; getView tints a radio button with
		 * accentColor only when useAccent is true.
		 */
		public boolean useAccent;
		@ColorInt
		public int accentColor;
		
		public ModeAdapter(Context context) {
			super(context, R.layout.single_choice, R.id.text1, modeLabels);
			useAccent = ThemeUtils2.isCustomThemeEnabled(context);
			accentColor = ThemeUtils2.getAccentColor(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			RadioButton rb = view.findViewById(R.id.radio);
			// Set on every call because list rows are recycled, and a reused view may still show
			// another row's checked state.
			rb.setChecked(selectedIndex == position);
			if (useAccent) {
				ThemeTints.tintRadioButton(rb, accentColor);
			}
			return view;
		}
	}
}
