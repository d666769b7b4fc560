/*
 * Shows colour themes in a grid and opens a ThemePreviewDialog when one is tapped. The constructor
 * chooses the list: with isPro only non-dark themes, in the player package all themes, and
 * otherwise only dark themes plus upgrade, preview and cancel buttons. Preview opens a second
 * picker with isPro set. currentTheme, read once at construction, marks the checked cell. The
 * adapter is created in onCreate and refreshed on configuration changes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import dall.studio.Dall.Player.view.ThemeView;

import java.util.ArrayList;
import java.util.List;

public class ThemePickerDialog extends TitledDialog {

    /**
     * Chooses the non-dark list, changes the title, hides the note and is passed on to preview
     * dialogs.
     */
    public final boolean isPro;
    public final List<ColorTheme> themes;
    public String currentTheme;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // adapter is null until onCreate runs, so a configuration change before then does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public ThemePickerDialog(Context context){
        this(context, false);
    }

    public ThemePickerDialog(Context context, boolean isPro){
        super(context);
        this.isPro = isPro;
        setCanceledOnTouchOutside(true);
        // Read only here, so the check mark does not follow a theme saved while the dialog stays
        // open.
        currentTheme = ThemeUtils.getSavedThemeName(context);
        List<ColorTheme> colorThemes = ThemeUtils.getThemeList(context);
        // Example: with themes light A, dark B and dark C, isPro keeps A, the player package keeps
        // all three, and any other package keeps B and C.
        if (this.isPro) {
            themes = new ArrayList<>();
            for (ColorTheme theme: colorThemes) {
                if (!ThemeUtils.isDarkTheme(theme.id)) {
                    themes.add(theme);
                }
            }
        }else if (AppUtils.isPlayerPackage(context)) {
            // The list from ThemeUtils is used as returned, with no filtering.
            themes = colorThemes;
        }else {
            themes = new ArrayList<>();
            for (ColorTheme theme: colorThemes) {
                if (ThemeUtils.isDarkTheme(theme.id)) {
                    themes.add(theme);
                }
            }
            // Logs an analytics event, then opens the store listing for the named package.
            setButton(BUTTON_POSITIVE, context.getString(StringIds.upgrade),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.logEvent("upgrade", "Theme Picker", "Theme");
                            AppUtils.openMarketListing(getContext(), "dall.studio.Dall.Player", "DallTheme");
                        }
                    });
            // The null listener is a placeholder. The real one is set in onShow so the preview tap
            // opens another picker without dismissing this one.
            setButton(BUTTON_NEUTRAL, context.getString(StringIds.preview),
                    (DialogInterface.OnClickListener) null);
            setButton(BUTTON_NEGATIVE, context.getString(StringIds.cancel), (DialogInterface.OnClickListener) null);
            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button neutral = getButton(BUTTON_NEUTRAL);
                    if (neutral != null) {
                        neutral.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               // The new picker gets isPro true, so it lists the non-dark themes
                               // with no upgrade buttons.
                               new ThemePickerDialog(getBaseContext2(), true).show();
                           }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pro title is the picker title, a dash, then the pro app name.
        if (isPro) {
            setTitle(getContext().getString(StringIds.theme_picker) + " - " +
                    getContext().getString(StringIds.app_name_pro));
        }else {
            setTitle(StringIds.theme_picker);
        }
        View view = LayoutInflater.from(getContext()).inflate(LayoutIds.theme_picker, null, false);
        GridView gridView = view.findViewById(ViewIds.grid);
        adapter = new ThemeAdapter(getContext(), themes);
        gridView.setAdapter(adapter);
        TextView textView = view.findViewById(ViewIds.text);
        textView.setText(getContext().getString(StringIds.pro_themes, 
                getContext().getString(StringIds.app_name_pro)));
        textView.setTextColor(AppUtils.getThemeAttrValue(getBaseContext2(), AttrIds.textSecondary));
        // The pro themes note shows only in the limited dark-only case, when the package is not
        // the player package and isPro is false.
        textView.setVisibility(AppUtils.isPlayerPackage(getContext()) || isPro? View.GONE : View.VISIBLE);
        setView(view);
        super.onCreate(savedInstanceState);
    }

    /**
     * Assigned in onCreate and read by onConfigurationChanged.
     */
    public ThemeAdapter adapter;

    public class ThemeAdapter extends InflatingArrayAdapter<ColorTheme> {

        public ThemeAdapter(Context context, List<ColorTheme> objects) {
            super(context, LayoutIds.theme_item, objects);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Each inflated cell gets a holder stored as its tag; bindView reads it back with
            // getTag and casts it.
            View itemView = super.createItemView(parent, viewType);
            ThemeViewHolder holder = new ThemeViewHolder();
            holder.themeView = (ThemeView) itemView;
            itemView.setTag(holder);
            return itemView;
        }

        @Override
        public void bindView(View view, Context context, final ColorTheme item) {
            ThemeViewHolder holder = (ThemeViewHolder) view.getTag();
            holder.themeView.setTheme(item);
            // A new listener is set on each bind so the cell opens the preview for the theme bound
            // now, not for an earlier one.
            holder.themeView.setOnClickListener(new ThemeClickListener(item));
            // The cell is checked when its name equals the saved theme name.
            holder.themeView.setChecked(TextUtils.equals(currentTheme, item.name));
        }
    }

    public class ThemeClickListener implements View.OnClickListener{

        public final ColorTheme theme;

        public ThemeClickListener(ColorTheme theme) {
            this.theme = theme;
        }

        @Override
        public void onClick(View v) {
            new ThemePreviewDialog(getBaseContext2(), theme, isPro, new ThemePreviewDialog.ThemeChangeListener() {
                @Override
                public void onThemeChanged(boolean dark) {
                    // The picker closes on any theme change. The activity is recreated only when
                    // dark is true and the base context is an Activity.
                    dismiss();
                    if (dark) {
                        Context context = getBaseContext2();
                        if (context instanceof Activity) {
                            ((Activity)context).recreate();
                        }
                    }
                }
            }).show();
        }
    }

    public class ThemeViewHolder {
        public ThemeView themeView;
    }
}
