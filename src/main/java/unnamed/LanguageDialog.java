/*
 * Shows a single-choice language picker whose first row is an "auto (system)" entry, followed by
 * the names from LocaleUtil's language map. The constructor preselects the row for the code stored
 * under the "language" preference. Clicking a row changes selectedIndex and redraws the radio
 * buttons through the adapter. The OK button turns the chosen row back into a code and passes it
 * to the subclass's onLanguageSelected.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class LanguageDialog extends TextListDialog {
    /**
     * Index into languageNames, where 0 is the auto entry. It is written by the constructor and by
     * row clicks, and read by the OK handler and the adapter.
     */
    public int selectedIndex;
    /**
     * Position 0 holds the auto label and the later positions hold the map's keys in its iteration
     * order, so any index of 1 or more maps back to a code through languageCodes.
     */
    public final List<String> languageNames = new ArrayList<>();
    public final Map<String, String> languageCodes = LocaleUtil.getLanguageMap();
    public LanguageAdapter adapter;

    public LanguageDialog(Context context) {
        super(context);
        this.languageNames.add(context.getString(StringRes.auto) + " (" + context.getString(StringRes.system) + ")");
        this.languageNames.addAll(this.languageCodes.keySet());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference stores a code, which is a map value, so the loop looks up its name by
        // value. For example, a stored "de" finds the key whose value is "de" and selects that
        // key's position. An empty or unknown code selects row 0.
        String language = settings.getString("language", null);
        if (!TextUtils.isEmpty(language)) {
            String languageName = null;
            for (Map.Entry<String, String> entry : languageCodes.entrySet()) {
                if (language.equals(entry.getValue())) {
                    languageName = entry.getKey();
                    break;
                }
            }
            if (TextUtils.isEmpty(languageName)) {
                this.selectedIndex = 0;
            } else {
                this.selectedIndex = this.languageNames.indexOf(languageName);
            }
        } else {
            this.selectedIndex = 0;
        }
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(StringRes.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String language;
                // Row 0 is not a key of the map, so it yields null instead of a lookup.
                if (selectedIndex <= 0) {
                    language = null;
                } else {
                    language = languageCodes.get(languageNames.get(selectedIndex));
                }
                onLanguageSelected(language);
            }
        });
        // With no listener, cancelling never calls onLanguageSelected, so the selection is
        // dropped.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(StringRes.cancel), (DialogInterface.OnClickListener) null);
    }

    @Override
    public int getTitleResId() {
        return StringRes.language;
    }

    @Override
    public String getMessageText() {
        return null;
    }

    @Override
    public void populateList(ListView list) {
        this.adapter = new LanguageAdapter(getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // notifyDataSetChanged makes every visible row bind again, so getView clears the
                // old radio button and checks the new one.
                selectedIndex = position;
                adapter.notifyDataSetChanged();
            }
        });
    }

    public abstract void onLanguageSelected(String code);

    /**
     * Uses the outer languageNames list as its backing data and reads the outer selectedIndex each
     * time it binds a row.
     */
    public class LanguageAdapter extends ArrayAdapter<String> {
        public boolean tinted;
        public int tintColor;

        public LanguageAdapter(Context context) {
            super(context, LayoutIds.single_choice, ViewIds.text1, languageNames);
            // The tint flag and colour are read once, when the adapter is built.
            this.tinted = ThemeUtils2.isCustomThemeEnabled(context);
            this.tintColor = ThemeUtils2.getAccentColor(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            RadioButton checkBox = v.findViewById(ViewIds.radio);
            // Rows can be recycled through convertView, so the checked state is set on every bind,
            // or a reused row would show a stale check.
            checkBox.setChecked(selectedIndex == position);
            if (tinted) {
                ThemeTints.tintRadioButton(checkBox, tintColor);
            }
            return v;
        }
    }
}
