/*
 * Shows a single-choice list of scrobbling options and saves the chosen value under the scrobble
 * preference when OK is pressed. The labels and values arrays run in parallel, and selectedIndex,
 * shared by the adapter, the row click handler and the buttons, indexes both. The neutral button
 * opens a store listing for the app at index 1 or 2.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

public class ScrobblerDialog extends TextListDialog {

  public ScrobblerAdapter adapter;
  public final String[] labels;
  public final String[] values;
  public int selectedIndex;

  public ScrobblerDialog(Context context) {
    super(context);
    String auto = context.getString(StringRes.auto) + " (" + context.getString(StringRes.default_value) + ")";
    labels = new String[]{auto, "Last.fm", "Simple Last.fm Scrobbler", context.getString(StringRes.none)};
    values = new String[]{"auto", "last.fm", "simple.last.fm", "none"};
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    String pref = sharedPreferences.getString("scrobble", "auto");
    // Restores the saved choice, e.g. a stored simple.last.fm matches index 2; an unknown value
    // matches nothing and leaves selectedIndex at its default 0, the auto entry.
    for (int i = 0; i < values.length; i++) {
      if (values[i].equals(pref)) {
        selectedIndex = i;
        break;
      }
    }

    setButton(DialogInterface.BUTTON_POSITIVE, context.getText(StringRes.ok),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            int size = values.length;
            // Nothing is written when the index falls outside the values array.
            if (selectedIndex >= 0 && selectedIndex < size) {
              String value = values[selectedIndex];
              if (value != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                sharedPreferences.edit().putString("scrobble", value).apply();
              }
            }

          }
        });
    // Registered with no listener only so the button exists; its real click handler is attached in
    // onShow.
    setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(StringRes.download), (DialogInterface.OnClickListener) null);
    setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(StringRes.cancel), (DialogInterface.OnClickListener) null);
    setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // The listener is set on the Button itself instead of through setButton, so a download
        // click keeps the dialog open.
        Button button = (Button) getButton(DialogInterface.BUTTON_NEUTRAL);
        if (button != null) {
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Index 1 and 2 each open their own store listing; any other index does nothing.
              if (selectedIndex == 1) {
                AppUtils.openMarketListing(getContext(), "fm.last.android", "Lumen");
              } else if (selectedIndex == 2) {

                AppUtils.openMarketListing(getContext(), "com.adam.aslfms", "Lumen");
              }

            }
          });
        }
        // Buttons can only be fetched once the dialog is shown, so the initial enabled state is
        // applied here.
        updateButton();
      }
    });
  }

  @Override
  public int getTitleResId() {
    return StringRes.scrobbling;
  }

  @Override
  public String getMessageText() {
    return null;
  }

  @Override
  public void populateList(ListView listView) {
    adapter = new ScrobblerAdapter(getContext());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView adapterview, View view, int position, long l) {
        // Records the row, redraws so each radio button reflects the new index, then refreshes the
        // neutral button.
        selectedIndex = position;
        adapter.notifyDataSetChanged();
        updateButton();
      }

    });
  }

  // The download button is only shown for the two external scrobbler apps
  public final void updateButton() {
    // -3 is DialogInterface.BUTTON_NEUTRAL; visibility 0 is VISIBLE and 4 is INVISIBLE, so the
    // hidden button still keeps its space in the layout.
    Button button = (Button) getButton(-3);
    if (button != null) {
      boolean checked = selectedIndex == 1 || selectedIndex == 2;
      button.setEnabled(checked);
      button.setVisibility(checked ? 0 : 4);
    }
  }

  public class ScrobblerAdapter extends ArrayAdapter<String> {

    public boolean tinted;
    public int tintColor;

    public ScrobblerAdapter(Context context) {
      super(context, LayoutIds.single_choice, ViewIds.text1, labels);
      // Tint settings are read once here, so a theme change only shows with a new adapter.
      tinted = ThemeUtils2.isCustomThemeEnabled(context);
      tintColor = ThemeUtils2.getAccentColor(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      RadioButton radioButton = (RadioButton) view.findViewById(ViewIds.radio);
      // The radio state comes from selectedIndex rather than the ListView's own choice state, and
      // is reset on every call because rows are recycled.
      radioButton.setChecked(selectedIndex == position);
      if (tinted) {
        ThemeTints.tintRadioButton(radioButton, tintColor);
      }
      return view;
    }
  }
}
