/*
 * Builds the whole settings screen in code. onCreate calls createPreferenceScreen2 once, and that
 * method creates each category and row, reads the stored values to set summaries and enabled
 * states, and attaches listeners. Several switch rows open a dialog and return false from their
 * change listener, so the stored value and the check state change only when the dialog callback
 * writes them and calls setChecked. After a write, listeners reach the running player through
 * MusicActivity.getPlayerService when the host is a MusicActivity and ask it to reload. The nested
 * preference classes dim their title and summary when disabled and apply optional tint colors, and
 * the static helpers at the end read fields or forward to the summary builders of a given
 * fragment.
 */
package dall.studio.Dall.Player.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import dall.studio.Dall.Player.ExcludeActivity;
import dall.studio.Dall.Player.MusicActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

import unnamed.ArtworkDownloadDialogBase;
import unnamed.Analytics;
import unnamed.BalanceDialog;
import unnamed.CrossfadeDialog;
import unnamed.DecibelDialogBase;
import unnamed.LanguageDialog;
import unnamed.LayoutIds;
import unnamed.LocaleUtil;
import unnamed.Logger2;
import unnamed.ModeDialog;
import unnamed.MusicController;
import unnamed.PlaybackPositionDialog;
import unnamed.AppUtils;
import unnamed.ScrobblerDialog;
import unnamed.StringRes;
import unnamed.TabOrderDialog;
import unnamed.ThemePickerDialog;
import unnamed.ThemeTints;
import unnamed.ThemeUtils2;

/**
 * Holds the rows that later callbacks must re-check or re-summarize, the about category that can
 * grow after the screen is built, and the bug-report flag; all are filled during
 * createPreferenceScreen2.
 */
@SuppressLint("SetTextI18n")
public class SettingsFragment extends PreferenceFragment {
    /**
     * crossFadePreference is created only on Jelly Bean and newer and replayGainPreference only on
     * KitKat and newer, so on older devices these fields stay null.
     */
    public TwoStatePreference savePositionPreference, replayGainPreference, crossFadePreference;
    /**
     * Becomes true the first time the keep-shuffle counter unlocks the bug-report row, so that row
     * is appended at most once per fragment instance.
     */
    public boolean bugReportUnlocked;
    /**
     * Kept in a field so the keep-shuffle listener can append the bug-report row to this category
     * after the screen is attached.
     */
    public ColoredPreferenceCategory aboutCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset before the screen is built so each new instance starts with the hidden row locked.
        bugReportUnlocked = false;

        // Every row's initial summary and enabled state comes from the values stored at this
        // moment; later changes are reflected only through the listeners.
        PreferenceScreen preferenceScreen2 = createPreferenceScreen2();
        setPreferenceScreen(preferenceScreen2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after the framework teardown; what gets reported is decided inside AppUtils.
        AppUtils.reportDebugError(SettingsFragment.this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is looked up by the platform list id; the null check leaves a layout without
        // that list untouched.
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        if (listView != null)
            listView.setDivider(null);
    }

    /**
     * Resolves summaryId to text through the activity and delegates, so these rows get the same
     * tint and layout handling as rows whose summary is computed.
     */
    public final Preference createPreferenceWithSummaryRes(String key, int titleId, int summaryId,
                                                           boolean defaultValue) {
        return createSwitchPreference(key, titleId, getActivity().getText(summaryId), defaultValue);
    }

    /**
     * Returns a CheckBoxCompatPreference below Lollipop and a SwitchTintPreference otherwise; both
     * extend TwoStatePreference, which is why callers can cast the result. The accent tint is only
     * stored here when the custom theme is on and is applied later, when the row's view is
     * created.
     */
    public final Preference createSwitchPreference(String key, int titleId, CharSequence summary, boolean defaultValue) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CheckBoxCompatPreference switchPreference = new CheckBoxCompatPreference(getActivity());
            if (ThemeUtils2.isCustomThemeEnabled(getActivity()))
                switchPreference.setSwitchTint(ThemeUtils2.getAccentColor(getActivity()));

            // Set the layouts through the private fields; fall back to the public setters if that fails.
            try {
                // Each layout field is tried separately, so a failure on the item layout does not
                // stop the widget layout from being set through reflection.
                Field field = Preference.class.getDeclaredField("mLayoutResId");
                field.setAccessible(true);
                field.setInt(switchPreference, LayoutIds.pref_item);
            } catch (Exception ex) {
                switchPreference.setLayoutResource(LayoutIds.pref_item);
            }

            try {
                Field field = Preference.class.getDeclaredField("mWidgetLayoutResId");
                field.setAccessible(true);
                field.setInt(switchPreference, LayoutIds.pref_switch);
            } catch (Exception ex) {
                switchPreference.setWidgetLayoutResource(LayoutIds.pref_switch);
            }

            // The key ties the row to the SharedPreferences entry of the same name; the default
            // applies only while that entry is absent.
            switchPreference.setKey(key);
            switchPreference.setTitle(titleId);
            switchPreference.setSummary(summary);
            switchPreference.setDefaultValue(defaultValue);

            return switchPreference;
        } else {
            SwitchTintPreference switchPreference = new SwitchTintPreference(getActivity());
            if (ThemeUtils2.isCustomThemeEnabled(getActivity()))
                switchPreference.setSwitchTint(ThemeUtils2.getAccentColor(getActivity()));

            switchPreference.setKey(key);
            switchPreference.setTitle(titleId);
            switchPreference.setSummary(summary);
            switchPreference.setDefaultValue(defaultValue);

            return switchPreference;
        }
    }

    /**
     * Categories are added in this order: general, artwork, playback, audio focus, replay gain
     * (KitKat and newer only), look and feel, about. Each category gets the compact category
     * layout below Lollipop and the accent title color when the custom theme is enabled, and each
     * plain row gets the compact item layout below Lollipop.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("CommitPrefEdits")
    public final PreferenceScreen createPreferenceScreen2() {
        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());

        // Used only for initial summaries and enabled states; listeners read the preference
        // manager's store again when they fire.
        final SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        // Read once, so every row built here keeps the tint decision made now until the screen is
        // rebuilt.
        boolean tintEnabled = ThemeUtils2.isCustomThemeEnabled(getActivity());

        ColoredPreferenceCategory category1 = new ColoredPreferenceCategory(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            category1.setLayoutResource(LayoutIds.pref_category);
        if (tintEnabled)
            category1.setTitleColor(ThemeUtils2.getAccentColor(getActivity()));
        category1.setTitle(StringRes.general_settings);
        screen.addPreference(category1);

        // Final so the dialog callback can update its summary after a new language is stored.
        final Preference languagePreference = new InfoPreference(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            languagePreference.setLayoutResource(LayoutIds.pref_item);
        languagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new LanguageDialog(getActivity()) {

                    @Override
                    public void onLanguageSelected(String language) {
                        // Reads the default shared preferences of the dialog's context, while the
                        // initial summary below reads the preference manager's store.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                        // Writes, relabels and logs only when the choice differs from the stored
                        // value; TextUtils.equals treats two nulls as equal.
                        if (!TextUtils.equals(language, sp.getString("language", null))) {
                            sp.edit().putString("language", language).apply();
                            String lanName = LocaleUtil.getLanguageName(language);
                            // When LocaleUtil returns a null or empty name, the summary falls back
                            // to the auto label followed by the system label in parentheses.
                            if (TextUtils.isEmpty(lanName))
                                languagePreference.setSummary(getContext().getString(StringRes.auto) + " (" + getContext().getString(StringRes.system) + ")");
                            else languagePreference.setSummary(lanName);

                            Analytics.logEvent("settings", "locale", language);
                        }

                        // The host activity is recreated on every selection, even when the
                        // language did not change; the null check covers a fragment that is no
                        // longer attached.
                        Activity activity = SettingsFragment.this.getActivity();
                        if (activity != null)
                            activity.recreate();
                    }
                }.show();

                return true;
            }
        });
        languagePreference.setTitle(StringRes.language);
        // A missing "language" entry passes null to getLanguageName, and the same auto fallback as
        // in the dialog callback applies to an empty result.
        String lanName = LocaleUtil.getLanguageName(preferences.getString("language", null));
        if (TextUtils.isEmpty(lanName))
            languagePreference.setSummary(getString(StringRes.auto) + " (" + getString(StringRes.system) + ")");
        else languagePreference.setSummary(lanName);
        category1.addPreference(languagePreference);

        Preference tabPreference = new InfoPreference(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            tabPreference.setLayoutResource(LayoutIds.pref_item);
        tabPreference.setTitle(StringRes.change_tabs);
        tabPreference.setSummary(StringRes.change_tabs_desc);
        tabPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new TabOrderDialog(getActivity()).show();
                return true;
            }
        });
        category1.addPreference(tabPreference);

        Preference path = new InfoPreference(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            path.setLayoutResource(LayoutIds.pref_item);
        path.setTitle(StringRes.exclude_folder);
        path.setSummary(StringRes.exclude_folder_desc);
        path.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This row stores nothing itself; it only starts ExcludeActivity and reports the
                // click as consumed.
                Intent intent = new Intent(getActivity(), ExcludeActivity.class);
                startActivity(intent);

                return true;
            }
        });
        category1.addPreference(path);

        final Preference ignorePreference = createPreferenceWithSummaryRes("ignoreArticles",
                StringRes.ignore_articles, StringRes.ignore_articles_desc, true);
        // Returns true so the framework persists the new value, and mirrors each change into the
        // static AppUtils.articleRemovalEnabled flag.
        ignorePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Boolean.TRUE.equals maps null or any non-Boolean value to false.
                AppUtils.articleRemovalEnabled = Boolean.TRUE.equals(newValue);
                return true;
            }
        });
        category1.addPreference(ignorePreference);

        ColoredPreferenceCategory category2 = new ColoredPreferenceCategory(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            category2.setLayoutResource(LayoutIds.pref_category);
        if (tintEnabled)
            category2.setTitleColor(ThemeUtils2.getAccentColor(getActivity()));
        category2.setTitle(StringRes.artwork_settings);
        screen.addPreference(category2);

        // These three rows are final so the artwork and show-artwork listeners can change their
        // enabled states later.
        final Preference showArtwork = createPreferenceWithSummaryRes("showArtwork",
                StringRes.show_artwork, StringRes.show_artwork_desc, true);
        final Preference downloadWiFi = createPreferenceWithSummaryRes("downloadWiFi",
                StringRes.download_wifi, StringRes.download_wifi_desc, true);
        final Preference downloadLockScreen = createPreferenceWithSummaryRes("lockScreenArtwork",
                StringRes.lock_screen_artwork, StringRes.lock_screen_artwork_desc, true);

        // The album and artist flags each fall back to the combined "downloadArtwork" flag and
        // then to true, so a store that never saw the dialog shows both types; album stored true
        // with artist stored false yields the description followed by the album label only.
        String description = buildArtworkSummary(
                preferences.getBoolean("downloadAlbumArtwork",
                        preferences.getBoolean("downloadArtwork", true)),
                preferences.getBoolean("downloadArtistArtwork",
                        preferences.getBoolean("downloadArtwork", true)));

        // The cast holds on every API level because both row classes returned by
        // createSwitchPreference extend TwoStatePreference.
        final TwoStatePreference downloadArtworkPreference = (TwoStatePreference) createSwitchPreference("downloadArtwork",
                StringRes.download_artwork, description, true);
        downloadArtworkPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Toggling the switch in either direction opens the chooser; the row follows the
                // user's choice only inside onArtworkChosen.
                ArtworkDownloadDialogBase dialog = new ArtworkDownloadDialogBase(getActivity()) {
                    @Override
                    public void onArtworkChosen(boolean downloadAlbum, boolean downloadArtist) {
                        // The combined switch is on when at least one type is chosen, and all
                        // three keys are written in one apply so they are stored together.
                        downloadArtworkPreference.setChecked(downloadAlbum || downloadArtist);
                        SharedPreferences pref = getPreferenceManager().getSharedPreferences();
                        pref.edit().putBoolean("downloadArtwork", downloadAlbum || downloadArtist).
                                putBoolean("downloadAlbumArtwork", downloadAlbum).
                                putBoolean("downloadArtistArtwork", downloadArtist).apply();

                        // Wi-Fi-only is enabled only when some download is on and artwork display
                        // is on; for example album off, artist on and showArtwork true enables it,
                        // while both types off disables it.
                        boolean show = pref.getBoolean("showArtwork", true);
                        downloadWiFi.setEnabled((downloadAlbum || downloadArtist) && show);
                        downloadArtworkPreference.setSummary(artworkSummary(SettingsFragment.this,
                                downloadAlbum, downloadArtist));
                    }
                };

                dialog.show();

                // Returning false stops the framework from storing the toggled value and flipping
                // the switch, so if the callback never runs the row and the stored flags stay as
                // they were.
                return false;
            }
        });

        // Initial enabled states follow the same rules as the listeners: every artwork row needs
        // showArtwork, and the Wi-Fi row also needs the combined download flag.
        boolean show = preferences.getBoolean("showArtwork", true);
        downloadArtworkPreference.setEnabled(show);
        downloadWiFi.setEnabled(show && preferences.getBoolean("downloadArtwork", true));
        downloadLockScreen.setEnabled(show);

        // Returns true so the framework stores showArtwork itself; the download flag is read from
        // the store each time because the artwork dialog can change it after the screen was built.
        showArtwork.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                downloadArtworkPreference.setEnabled(Boolean.TRUE.equals(newValue));
                downloadWiFi.setEnabled(Boolean.TRUE.equals(newValue) &&
                        getPreferenceManager().getSharedPreferences().getBoolean("downloadArtwork", true));
                downloadLockScreen.setEnabled(Boolean.TRUE.equals(newValue));
                return true;
            }
        });

        category2.addPreference(showArtwork);
        category2.addPreference(downloadArtworkPreference);
        category2.addPreference(downloadWiFi);
        category2.addPreference(downloadLockScreen);

        ColoredPreferenceCategory category4 = new ColoredPreferenceCategory(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            category4.setLayoutResource(LayoutIds.pref_category);
        if (tintEnabled)
            category4.setTitleColor(ThemeUtils2.getAccentColor(getActivity()));
        category4.setTitle(StringRes.playback_settings);
        screen.addPreference(category4);

        // Crossfade and gapless rows exist only on Jelly Bean and newer; below it neither row is
        // added and crossFadePreference stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The duration is stored in milliseconds and defaults to 5000, giving a summary of the
            // description followed by ": 5000ms".
            int crossFadeTime = preferences.getInt("crossFadeTime", 5000);
            description = getString(StringRes.crossfadeDesc) + ": " + crossFadeTime + "ms";
            crossFadePreference = (TwoStatePreference) createSwitchPreference("crossFade",
                    StringRes.crossfade, description, false);
            // Turning the switch off writes false directly; turning it on defers to the duration
            // dialog, whose callback writes the flag together with the chosen duration.
            crossFadePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (Boolean.FALSE.equals(newValue)) {
                        getCrossFadePreference(SettingsFragment.this).setChecked(false);
                        // Because the listener returns false, this write and the setChecked call
                        // above are what actually turn the row off.
                        getPreferenceManager().getSharedPreferences().edit().putBoolean("crossFade", false).apply();

                        // Playback restarts only when the host is a MusicActivity with a non-null
                        // player service; otherwise only the stored value changes.
                        if (getActivity() instanceof MusicActivity) {
                            MusicController controller = ((MusicActivity) getActivity()).getPlayerService();
                            if (controller != null)
                                controller.restartPlayback();
                        }
                    } else {
                        CrossfadeDialog dialog = new CrossfadeDialog(getActivity()) {
                            @Override
                            public void onCrossFadeConfirmed(int duration) {
                                getPreferenceManager().getSharedPreferences().edit().
                                        putBoolean("crossFade", true).
                                        putInt("crossFadeTime", duration).apply();

                                // Summary and check state are updated after the write so the row
                                // matches the stored duration; a chosen 3000 shows ": 3000ms".
                                getCrossFadePreference(SettingsFragment.this).setSummary(SettingsFragment.this.getString(StringRes.crossfadeDesc) + ": " + duration + "ms");
                                getCrossFadePreference(SettingsFragment.this).setChecked(true);

                                if (SettingsFragment.this.getActivity() instanceof MusicActivity) {
                                    MusicController controller = ((MusicActivity) SettingsFragment.this.getActivity()).getPlayerService();
                                    if (controller != null)
                                        controller.restartPlayback();
                                }

                                Analytics.logEvent("playback", "cross fade", duration + "ms");
                            }
                        };

                        dialog.show();
                    }

                    return false;
                }
            });

            // Crossfade can only be switched while gapless playback is on, both at build time and
            // through the gapless listener.
            crossFadePreference.setEnabled(preferences.getBoolean("gaplessPlayback", true));

            Preference gaplessPreference = createPreferenceWithSummaryRes("gaplessPlayback",
                    StringRes.gapless_playback, StringRes.gapless_playback_desc, true);
            gaplessPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (getActivity() instanceof MusicActivity) {
                        MusicController controller = ((MusicActivity) getActivity()).getPlayerService();
                        if (controller != null) {
                            // When a player service is available it is asked to prepare the next
                            // track and then restart, in that order.
                            controller.prepareNext();
                            controller.restartPlayback();
                        }
                    }

                    // The crossfade row follows the new gapless value, so turning gapless off
                    // disables crossfade.
                    if (getCrossFadePreference(SettingsFragment.this) != null)
                        getCrossFadePreference(SettingsFragment.this).setEnabled(Boolean.TRUE.equals(newValue));

                    return true;
                }
            });

            category4.addPreference(gaplessPreference);
            category4.addPreference(crossFadePreference);
        }

        Preference keepShufflePreference = createPreferenceWithSummaryRes("keepShuffle",
                StringRes.keep_shuffle, StringRes.keep_shuffle_desc, true);
        // The anonymous listener owns its counter, so it starts at zero for each newly built
        // screen and lives as long as the screen.
        keepShufflePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public int clickCount = 0;

            // Toggling this option six times reveals the bug report entry in release builds.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Counting happens only when Logger2.enabled is false, because otherwise the row
                // is already added at the end of createPreferenceScreen2; the counter keeps
                // growing past six, but the unlocked flag stops a second row from being added.
                if (!Logger2.enabled && ++clickCount >= 6) {
                    if (!isBugReportUnlocked(SettingsFragment.this) && aboutCategory != null) {
                        setBugReportUnlocked(SettingsFragment.this, true);
                        // A fresh row from createBugReportPreference is appended at the end of the
                        // about category.
                        aboutCategory.addPreference(getBugReportPreference(SettingsFragment.this));

                        Toast.makeText(getActivity(), "Now you can send bug report to developer",
                                Toast.LENGTH_LONG).show();
                    }
                }

                // Always returns true, so keepShuffle is stored by the framework like a normal
                // switch regardless of the counter.
                return true;
            }
        });

        category4.addPreference(keepShufflePreference);

        // The threshold is stored in seconds and defaults to 10, and that number is passed into
        // the summary text.
        int position = preferences.getInt("playbackPosition", 10);
        description = buildSavePositionSummary(position);
        savePositionPreference = (TwoStatePreference) createSwitchPreference("savePosition",
                StringRes.save_position, description, false);
        // Same pattern as crossfade: off is written directly, while on opens a dialog whose
        // callback stores the flag with the chosen seconds and updates the row.
        savePositionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (Boolean.FALSE.equals(newValue)) {
                    getSavePositionPreference(SettingsFragment.this).setChecked(false);
                    getPreferenceManager().getSharedPreferences().edit().putBoolean("savePosition", false).apply();
                } else {
                    PlaybackPositionDialog dialog = new PlaybackPositionDialog(getActivity()) {
                        @Override
                        public void onPositionSaved(int seconds) {
                            getPreferenceManager().getSharedPreferences().edit().putBoolean("savePosition", true).
                                    putInt("playbackPosition", seconds).apply();

                            getSavePositionPreference(SettingsFragment.this).setChecked(true);
                            getSavePositionPreference(SettingsFragment.this).setSummary(savePositionSummary(SettingsFragment.this, seconds));
                        }
                    };

                    dialog.show();
                }

                // Returning false keeps the framework from flipping the switch; the row changes
                // only through the setChecked calls in the branches above.
                return false;
            }
        });
        category4.addPreference(savePositionPreference);

        // The autoplay rows only appear when AppUtils reports Bluetooth support.
        if (AppUtils.hasBluetooth(getActivity())) {

            // Autoplay defaults to off; the car setting starts enabled only when autoplay is
            // stored as off, and the listener keeps that inverse link on each change.
            Preference autoPlayPreference = createSwitchPreference("autoplay",
                    StringRes.auto_play_bluetooth, getText(StringRes.auto_play_bluetooth_desc), false);
            category4.addPreference(autoPlayPreference);

            final Preference disableCarAutoPlay = createPreferenceWithSummaryRes("disableAutoplay",
                    StringRes.disable_car_autoplay, StringRes.disable_car_autoplay_desc, false);
            category4.addPreference(disableCarAutoPlay);

            disableCarAutoPlay.setEnabled(!preferences.getBoolean("autoplay", false));

            autoPlayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returns true so the framework stores autoplay, while the car row is enabled
                    // exactly when autoplay is off.
                    disableCarAutoPlay.setEnabled(!Boolean.TRUE.equals(newValue));
                    return true;
                }
            });
        }

        // Final so the dialog callback can refresh its summary after a change.
        final Preference balancePreference = new InfoPreference(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            balancePreference.setLayoutResource(LayoutIds.pref_item);
        balancePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new BalanceDialog(getActivity()) {
                    @Override
                    public void onBalanceChosen(int left, int right) {
                        // Reads the current balance from the default shared preferences, with both
                        // sides defaulting to 100.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        int oldLeft = preferences.getInt("leftBalance", 100);
                        int oldRight = preferences.getInt("rightBalance", 100);

                        // Nothing is written, reloaded or logged when the chosen pair equals the
                        // stored pair.
                        if (left != oldLeft || right != oldRight) {
                            preferences.edit().putInt("leftBalance", left).
                                    putInt("rightBalance", right).apply();

                            if (SettingsFragment.this.getActivity() instanceof MusicActivity) {
                                // The player reloads balance only when the host is a MusicActivity
                                // with a live service; otherwise just the stored values change.
                                MusicController controller = ((MusicActivity) SettingsFragment.this.getActivity()).getPlayerService();
                                if (controller != null)
                                    controller.reloadBalance();
                            }

                            // Left 80 and right 100 give the balance description followed by "left
                            // 80% right 100%" with the labels lower-cased.
                            balancePreference.setSummary(soundBalanceSummary(SettingsFragment.this, left, right));

                            // The analytics label joins both values with a semicolon, for example
                            // "80;100".
                            Analytics.logEvent("playback", "sound balance", left + ";" + right);
                        }
                    }
                }.show();

                return true;
            }
        });
        balancePreference.setTitle(StringRes.sound_balance);
        int left = preferences.getInt("leftBalance", 100);
        int right = preferences.getInt("rightBalance", 100);
        // An untouched store shows 100% for both sides.
        balancePreference.setSummary(buildSoundBalanceSummary(left, right));
        category4.addPreference(balancePreference);

        Preference sc = new InfoPreference(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            sc.setLayoutResource(LayoutIds.pref_item);
        sc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ScrobblerDialog(getActivity()).show();
                return true;
            }
        });
        sc.setTitle(StringRes.scrobbling);
        sc.setSummary(StringRes.scrobbling_via);
        // Key and default are set on a plain row without a toggle; its click listener only opens
        // the scrobbler dialog and changes no value itself.
        sc.setKey("scrobble");
        sc.setDefaultValue("auto");
        category4.addPreference(sc);

        ColoredPreferenceCategory category3 = new ColoredPreferenceCategory(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            category3.setLayoutResource(LayoutIds.pref_category);
        if (tintEnabled)
            category3.setTitleColor(ThemeUtils2.getAccentColor(getActivity()));
        category3.setTitle(StringRes.audio_focus);
        screen.addPreference(category3);

        // No listener is attached, so the framework stores the switch and nothing is reloaded from
        // here.
        Preference lower = createPreferenceWithSummaryRes("reduceVolume",
                StringRes.reduce_volume, StringRes.reduce_volume_desc, true);
        category3.addPreference(lower);

        // Replay gain rows and their category are created only on KitKat and newer; older devices
        // show no replay gain section and replayGainPreference stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Preference replayGainPreamp = new InfoPreference(getActivity());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                replayGainPreamp.setLayoutResource(LayoutIds.pref_item);
            replayGainPreamp.setTitle(StringRes.replay_preamp);
            // Values are stored as tenths of a decibel and default to 0, which shows as "0.0dB".
            replayGainPreamp.setSummary(decibelSummary(SettingsFragment.this, StringRes.replay_preamp_desc,
                    preferences.getInt("replayPreAmp", 0)));
            replayGainPreamp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The stored value is read at click time and captured, so the callback
                    // compares against the value the dialog started from.
                    final int current = getPreferenceManager().getSharedPreferences().getInt("replayPreAmp", 0);

                    // The dialog range of -150 to 150 tenths is -15.0 to +15.0 dB.
                    DecibelDialogBase dialog = new DecibelDialogBase(getActivity(), StringRes.replay_preamp, current, -150, 150) {
                        @Override
                        public void onDecibelChosen(int decibel) {
                            // A choice equal to the starting value writes nothing and neither
                            // reloads the player nor logs.
                            if (decibel != current) {
                                getPreferenceManager().getSharedPreferences().edit().putInt("replayPreAmp", decibel).apply();
                                replayGainPreamp.setSummary(decibelSummary(SettingsFragment.this, StringRes.replay_preamp_desc, decibel));

                                if (SettingsFragment.this.getActivity() instanceof MusicActivity) {
                                    MusicController controller = ((MusicActivity) SettingsFragment.this.getActivity()).getPlayerService();
                                    if (controller != null)
                                        controller.reloadReplayGain();
                                }

                                // Locale.US fixes the decimal point in the analytics label, so 25
                                // becomes "2.5dB", while the summary uses the default locale.
                                Analytics.logEvent("playback", "gain preamp", String.format(Locale.US, "%.1f", (float) decibel / 10) + "dB");
                            }
                        }
                    };

                    dialog.show();
                    return false;
                }
            });

            final Preference replayGainDefault = new InfoPreference(getActivity());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                replayGainDefault.setLayoutResource(LayoutIds.pref_item);
            replayGainDefault.setTitle(StringRes.replay_default);
            replayGainDefault.setSummary(decibelSummary(SettingsFragment.this, StringRes.replay_default_desc,
                    preferences.getInt("replayDefault", 0)));
            replayGainDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same flow as the preamp row, applied to the "replayDefault" key.
                    final int current = getPreferenceManager().getSharedPreferences().getInt("replayDefault", 0);

                    DecibelDialogBase dialog = new DecibelDialogBase(getActivity(), StringRes.replay_default, current, -150, 150) {
                        @Override
                        public void onDecibelChosen(int decibel) {
                            if (decibel != current) {
                                getPreferenceManager().getSharedPreferences().edit().putInt("replayDefault", decibel).apply();
                                replayGainDefault.setSummary(decibelSummary(SettingsFragment.this, StringRes.replay_default_desc, decibel));

                                if (SettingsFragment.this.getActivity() instanceof MusicActivity) {
                                    MusicController controller = ((MusicActivity) SettingsFragment.this.getActivity()).getPlayerService();
                                    if (controller != null)
                                        controller.reloadReplayGain();
                                }

                                Analytics.logEvent("playback", "gain default", String.format(Locale.US, "%.1f", (float) decibel / 10) + "dB");
                            }
                        }
                    };

                    dialog.show();
                    return true;
                }
            });

            // The preamp and default rows are usable only while replay gain is on; the replay gain
            // listener keeps this in step afterwards.
            final boolean replayEnabled = preferences.getBoolean("replayGain", false);
            replayGainPreamp.setEnabled(replayEnabled);
            replayGainDefault.setEnabled(replayEnabled);

            // Mode 1 means track, 2 means album, and any other value, including the default 0, is
            // shown and logged as auto.
            int rprMode = preferences.getInt("replayGainMode", 0);

            replayGainPreference = (TwoStatePreference) createSwitchPreference("replayGain",
                    StringRes.replay_gain, replayGainModeSummary(SettingsFragment.this, replayEnabled, rprMode), false);
            replayGainPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning off writes false, disables both decibel rows, reloads the player and
                    // resets the summary; the -1 mode passed below is ignored because the summary
                    // reads the mode only when enabled.
                    if (Boolean.FALSE.equals(newValue)) {
                        getReplayGainPreference(SettingsFragment.this).setChecked(false);
                        getPreferenceManager().getSharedPreferences().edit().putBoolean("replayGain", false).apply();
                        replayGainPreamp.setEnabled(false);
                        replayGainDefault.setEnabled(false);

                        if (getActivity() instanceof MusicActivity) {
                            MusicController controller = ((MusicActivity) getActivity()).getPlayerService();
                            if (controller != null) controller.reloadReplayGain();
                        }

                        getReplayGainPreference(SettingsFragment.this).setSummary(replayGainModeSummary(SettingsFragment.this, false, -1));
                    } else {
                        // Turning on opens the mode dialog; the flag, mode, summary, check state
                        // and both decibel rows change only when a mode is chosen.
                        ModeDialog dialog = new ModeDialog(getActivity()) {
                            @Override
                            public void onModeSelected(int mode) {
                                getPreferenceManager().getSharedPreferences().edit().putBoolean("replayGain", true).
                                        putInt("replayGainMode", mode).apply();

                                getReplayGainPreference(SettingsFragment.this).setSummary(replayGainModeSummary(SettingsFragment.this, true, mode));
                                getReplayGainPreference(SettingsFragment.this).setChecked(true);
                                replayGainPreamp.setEnabled(true);
                                replayGainDefault.setEnabled(true);

                                if (SettingsFragment.this.getActivity() instanceof MusicActivity) {
                                    MusicController controller = ((MusicActivity) SettingsFragment.this.getActivity()).getPlayerService();
                                    if (controller != null)
                                        controller.reloadReplayGain();
                                }

                                // Logged as "track" for 1, "album" for 2 and "auto" for anything
                                // else, matching the summary labels.
                                Analytics.logEvent("playback", "gain mode", mode == 1 ? "track" : (mode == 2 ? "album" : "auto"));
                            }
                        };

                        dialog.show();
                    }

                    // Returning false in both branches leaves the check state to the explicit
                    // setChecked calls.
                    return false;
                }
            });

            // Added after the audio focus category, so on KitKat and newer the replay gain section
            // comes before look and feel.
            ColoredPreferenceCategory category5 = new ColoredPreferenceCategory(getActivity());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                category5.setLayoutResource(LayoutIds.pref_category);
            if (tintEnabled)
                category5.setTitleColor(ThemeUtils2.getAccentColor(getActivity()));
            category5.setTitle(StringRes.replay_gain);
            screen.addPreference(category5);

            category5.addPreference(replayGainPreference);
            category5.addPreference(replayGainPreamp);
            category5.addPreference(replayGainDefault);
        }

        ColoredPreferenceCategory category6 = new ColoredPreferenceCategory(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            category6.setLayoutResource(LayoutIds.pref_category);
        if (tintEnabled)
            category6.setTitleColor(ThemeUtils2.getAccentColor(getActivity()));
        category6.setTitle(StringRes.look_feel);
        screen.addPreference(category6);

        // The click only opens the theme picker; this row stores nothing.
        final Preference themePreference = new InfoPreference(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            themePreference.setLayoutResource(LayoutIds.pref_item);
        themePreference.setTitle(StringRes.theme);
        themePreference.setSummary(StringRes.theme_desc);
        themePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ThemePickerDialog dialog = new ThemePickerDialog(getActivity());
                dialog.show();
                return true;
            }
        });
        category6.addPreference(themePreference);

        // Stored in the field so the keep-shuffle listener can append the bug-report row later.
        aboutCategory = new ColoredPreferenceCategory(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            aboutCategory.setLayoutResource(LayoutIds.pref_category);
        if (tintEnabled)
            aboutCategory.setTitleColor(ThemeUtils2.getAccentColor(getActivity()));
        aboutCategory.setTitle(StringRes.about);
        screen.addPreference(aboutCategory);

        Preference pref1 = new InfoPreference(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            pref1.setLayoutResource(LayoutIds.pref_item);
        pref1.setTitle(StringRes.version);
        // The summary joins the app name and version from AppUtils with a space; a click opens
        // this package's listing through AppUtils.openAppInMarket.
        pref1.setSummary(AppUtils.getAppName(getActivity()) + " " + AppUtils.getAppVersion(getActivity()));

        pref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.openAppInMarket(getActivity(), getActivity().getPackageName());
                return true;
            }
        });
        aboutCategory.addPreference(pref1);

        pref1 = new InfoPreference(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            pref1.setLayoutResource(LayoutIds.pref_item);
        pref1.setTitle(StringRes.developer);

        // The year comes from the device calendar when the screen is built.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Fixed prefix for the developer summary; a range suffix may be appended below.
        String copyright = "\u00A9 2\u034F0\u034F2\u034F1\u034F";
        // A tilde and the current year are appended only when the year is past 2015.
        if (year > 2015) {
            copyright += "~" + year;
        }

        pref1.setSummary(copyright + " Nimbus Labs");
        aboutCategory.addPreference(pref1);

        final Preference feedbackPreference = new InfoPreference(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            feedbackPreference.setLayoutResource(LayoutIds.pref_item);
        feedbackPreference.setTitle(StringRes.send_feedback);
        feedbackPreference.setSummary(StringRes.report_issue);
        // Any Throwable from parsing or starting the view intent, such as an
        // ActivityNotFoundException when no app handles it, is shown through
        // AppUtils.showErrorRes.
        feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                    startActivity(intent);
                } catch (Throwable ex) {
                    AppUtils.showErrorRes(getActivity(), StringRes.operation_failed, ex, true);
                }

                return true;
            }
        });

        aboutCategory.addPreference(feedbackPreference);

        // With logging enabled the row is added at build time; otherwise it appears only after the
        // keep-shuffle unlock.
        if (Logger2.enabled) {
            Preference bugReportPreference = createBugReportPreference();
            aboutCategory.addPreference(bugReportPreference);
        }

        return screen;
    }

    /**
     * Builds a new row on each call, so adding it twice would show two rows; the unlocked flag
     * prevents that on the keep-shuffle path.
     */
    public final Preference createBugReportPreference() {
        Preference bugReportPreference = new InfoPreference(getActivity());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            bugReportPreference.setLayoutResource(LayoutIds.pref_item);
        bugReportPreference.setTitle("Send bug report");
        bugReportPreference.setSummary("Send logcat by email to developer.");
        bugReportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The log goes to a fixed file name at the root of external storage and any
                // earlier file there is deleted first.
                File file = new File(Environment.getExternalStorageDirectory(), "logcat.txt");
                try {
                    // Dumps the current logcat to a file on external storage and exits; an IOException
                    // is only logged. The email is composed whether or not the file was written.
                    file.delete();
                    Runtime.getRuntime().exec("logcat -d -f " + file.getAbsolutePath());
                } catch (IOException e) {
                    Logger2.logError(e);
                }

                // The message body starts with a fixed header line and then the package name.
                String packageName = getActivity().getPackageName();

                String htmlMessage = "Nimbus:\n\n";
                htmlMessage += "Package: " + packageName;

                try {
                    // Version name and code are added only if the package lookup succeeds; on
                    // NameNotFoundException they are left out and the rest of the body is still
                    // built.
                    PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
                    htmlMessage += "\nVersion Name: " + packageInfo.versionName + "\nVersion Code: " + packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }

                htmlMessage += "\n\nDevice Info:\n\n";
                // Device details come from android.os.Build and the os.version system property,
                // one field per line.
                htmlMessage += "OS Release: " + Build.VERSION.RELEASE + "\nOS Version: " + System.getProperty("os.version") + "("
                        + Build.VERSION.INCREMENTAL + ")\nOS API Level: " + Build.VERSION.SDK_INT + "\nDevice: " + Build.DEVICE
                        + "\nModel: " + Build.MODEL + "\nProduct: " + Build.PRODUCT + "\nBuild: " + Build.DISPLAY + "";

                // The chooser lets the user pick a sending app; the log file is attached through
                // EXTRA_STREAM and the text built above goes in EXTRA_TEXT.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("vnd.android.cursor.dir/email");
                String to[] = {"support@nimbus-labs.example"};
                intent.putExtra(Intent.EXTRA_EMAIL, to);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Nimbus bug report with logcat");
                intent.putExtra(Intent.EXTRA_TEXT, htmlMessage);
                startActivity(Intent.createChooser(intent, "Send logcat by email..."));
                return true;
            }
        });
        return bugReportPreference;
    }

    /**
     * Switch-style row used below Lollipop: it keeps an optional tint for the SwitchCompat in its
     * widget layout and dims its title and summary while disabled.
     */
    public static class CheckBoxCompatPreference extends CheckBoxPreference {
        /**
         * Null means no tint; it is read only in onCreateView, so a color set later affects only
         * views created afterwards.
         */
        public Integer tintColor = null;
        /**
         * Cached in onBindView so later setEnabled calls can dim the visible text; null until the
         * first bind.
         */
        public TextView titleView, summaryView;

        public CheckBoxCompatPreference(Context context) {
            super(context);
        }

        /**
         * Depth-first search that returns the first SwitchCompat in the subtree, or null when
         * there is none; only that first switch gets tinted.
         */
        public final SwitchCompat findSwitchCompat(View view) {
            if (view instanceof SwitchCompat)
                return (SwitchCompat) view;

            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    SwitchCompat switchCompat = findSwitchCompat(viewGroup.getChildAt(i));
                    if (switchCompat != null)
                        return switchCompat;
                }
            }

            return null;
        }

        public void setSwitchTint(int color) {
            tintColor = color;
        }

        @Override
        public void onBindView(View view) {
            super.onBindView(view);

            titleView = (TextView) view.findViewById(android.R.id.title);
            summaryView = (TextView) view.findViewById(android.R.id.summary);
            // Dimming is applied again on every bind so a reused view matches the current enabled
            // state.
            setDimmed(titleView, isEnabled());
            setDimmed(summaryView, isEnabled());
        }

        @Override
        public View onCreateView(ViewGroup parent) {
            View ret = super.onCreateView(parent);

            // The tint is applied once per created view, not on each rebind.
            if (tintColor != null) {
                SwitchCompat switchCompat = findSwitchCompat(ret);
                if (switchCompat != null)
                    ThemeTints.tintSwitchCompat(switchCompat, tintColor);
            }

            return ret;
        }

        /**
         * Before the first bind the cached views are null and setDimmed skips them, leaving
         * onBindView to apply the state.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setDimmed(titleView, enabled);
            setDimmed(summaryView, enabled);
        }
    }

    /**
     * Lollipop-and-newer counterpart of CheckBoxCompatPreference that looks for a platform Switch
     * instead of a SwitchCompat.
     */
    public static class SwitchTintPreference extends SwitchPreference {
        public Integer tintColor = null;
        public TextView titleView, summaryView;

        public SwitchTintPreference(Context context) {
            super(context);
        }

        /**
         * Depth-first search that returns the first Switch found, or null when the subtree holds
         * none.
         */
        public final Switch findSwitch(View view) {
            if (view instanceof Switch)
                return (Switch) view;

            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int count = viewGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    Switch switchWidget = findSwitch(viewGroup.getChildAt(i));
                    if (switchWidget != null)
                        return switchWidget;
                }
            }

            return null;
        }

        public void setSwitchTint(int color) {
            tintColor = color;
        }

        @Override
        public void onBindView(View view) {
            super.onBindView(view);

            titleView = (TextView) view.findViewById(android.R.id.title);
            summaryView = (TextView) view.findViewById(android.R.id.summary);
            // Dimming is applied again on every bind so a reused view matches the current enabled
            // state.
            setDimmed(titleView, isEnabled());
            setDimmed(summaryView, isEnabled());
        }

        @Override
        public View onCreateView(ViewGroup parent) {
            View ret = super.onCreateView(parent);

            // Tinting happens only when a color was set before this view was created.
            if (tintColor != null) {
                Switch switchWidget = findSwitch(ret);
                if (switchWidget != null)
                    ThemeTints.tintSwitch(switchWidget, tintColor);
            }

            return ret;
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Before the first bind the cached views are null and setDimmed skips them.
            super.setEnabled(enabled);
            setDimmed(titleView, enabled);
            setDimmed(summaryView, enabled);
        }
    }

    /**
     * Plain row used for info entries and dialog openers; it only adds the dimming of title and
     * summary while disabled.
     */
    public static class InfoPreference extends Preference {
        public TextView titleView, summaryView;

        public InfoPreference(Context context) {
            super(context);
        }

        @Override
        public void onBindView(View view) {
            super.onBindView(view);

            titleView = (TextView) view.findViewById(android.R.id.title);
            summaryView = (TextView) view.findViewById(android.R.id.summary);
            setDimmed(titleView, isEnabled());
            // Dimming is applied again on every bind so a reused view matches the current enabled
            // state.
            setDimmed(summaryView, isEnabled());
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setDimmed(titleView, enabled);
            setDimmed(summaryView, enabled);
        }
    }

    /**
     * Category header whose title text color can be overridden.
     */
    public static class ColoredPreferenceCategory extends PreferenceCategory {
        /**
         * Null keeps the default title color.
         */
        public Integer titleColor = null;

        public ColoredPreferenceCategory(Context context) {
            super(context);
        }

        public void setTitleColor(int color) {
            titleColor = color;
        }

        @Override
        public void onBindView(View view) {
            super.onBindView(view);

            // Recolors only when a color was set; the title view is looked up by the platform
            // title id on every bind.
            if (titleColor != null) {
                TextView titleView = (TextView) view.findViewById(android.R.id.title);
                titleView.setTextColor(titleColor);
            }
        }
    }

    /**
     * Both flags give the album and artist labels joined by " & ", one flag gives that label
     * alone, and neither gives the none label; the result follows the description text and a
     * space.
     */
    public final String buildArtworkSummary(boolean downloadAlbum, boolean downloadArtist) {
        String types = downloadAlbum && downloadArtist ?
                (getString(StringRes.album_uppercase) + " & " + getString(StringRes.artist_uppercase)) :
                (downloadAlbum ? getString(StringRes.album_uppercase) :
                        (downloadArtist ? getString(StringRes.artist_uppercase) : getString(StringRes.none)));

        return getString(StringRes.download_artwork_desc) + " " + types;
    }

    @SuppressLint("DefaultLocale")
    public final String buildDecibelSummary(int infoResId, int value) {
        // Divides the tenths value by 10 and formats one decimal in the default locale, so -35
        // becomes the label text, ": " and "-3.5dB".
        return getString(infoResId) + ": " + String.format("%.1f", (float) value / 10) + "dB";
    }

    public final String buildSavePositionSummary(int seconds) {
        // The seconds are a format argument of the description string, and the benefit text
        // follows after a space and a line break.
        return getString(StringRes.save_position_desc, seconds) + " \n" + getString(StringRes.save_position_benefit);
    }

    /**
     * Produces the mode label after the replay gain mode text and ": "; when disabled the none
     * label is used whatever mode is passed.
     */
    public final String buildReplayGainModeSummary(boolean replayEnabled, int mode) {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(StringRes.replay_gain_mode));
        sb.append(": ");
        if (replayEnabled) {
            if (mode == 1)
                sb.append(getString(StringRes.track_uppercase));
            else if (mode == 2)
                sb.append(getString(StringRes.album_uppercase));
            else sb.append(getString(StringRes.auto));
        } else {
            sb.append(getString(StringRes.none));
        }

        return sb.toString();
    }

    /**
     * The left and right labels are lower-cased with the default locale, and each value is
     * followed by a percent sign.
     */
    public final String buildSoundBalanceSummary(int left, int right) {
        return getString(StringRes.sound_balance_desc) + " " +
                getString(StringRes.left).toLowerCase() + " " + left + "% " +
                getString(StringRes.right).toLowerCase() + " " + right + "%";
    }

    /**
     * These static helpers let the anonymous listeners reach the fields and summary builders of a
     * given fragment; each one only reads a field or forwards its arguments.
     */
    public static TwoStatePreference getCrossFadePreference(SettingsFragment fragment) {
        return fragment.crossFadePreference;
    }

    public static String artworkSummary(SettingsFragment fragment, boolean downloadAlbum, boolean downloadArtist) {
        return fragment.buildArtworkSummary(downloadAlbum, downloadArtist);
    }

    public static String decibelSummary(SettingsFragment fragment, int infoResId, int value) {
        return fragment.buildDecibelSummary(infoResId, value);
    }

    public static String savePositionSummary(SettingsFragment fragment, int seconds) {
        return fragment.buildSavePositionSummary(seconds);
    }

    public static String soundBalanceSummary(SettingsFragment fragment, int left, int right) {
        return fragment.buildSoundBalanceSummary(left, right);
    }

    public static TwoStatePreference getSavePositionPreference(SettingsFragment fragment) {
        return fragment.savePositionPreference;
    }

    public static TwoStatePreference getReplayGainPreference(SettingsFragment fragment) {
        return fragment.replayGainPreference;
    }

    public static String replayGainModeSummary(SettingsFragment fragment, boolean enabled, int mode) {
        return fragment.buildReplayGainModeSummary(enabled, mode);
    }

    public static ColoredPreferenceCategory getAboutCategory(SettingsFragment fragment) {
        return fragment.aboutCategory;
    }

    public static Preference getBugReportPreference(SettingsFragment fragment) {
        return fragment.createBugReportPreference();
    }

    /**
     * Stores the flag and returns the value just stored.
     */
    public static boolean setBugReportUnlocked(SettingsFragment fragment, boolean un) {
        fragment.bugReportUnlocked = un;
        return fragment.bugReportUnlocked;
    }

    public static boolean isBugReportUnlocked(SettingsFragment fragment) {
        return fragment.bugReportUnlocked;
    }

    /**
     * Disabled text is drawn at half opacity and enabled text at full; a null view is ignored,
     * which covers setEnabled calls made before the first bind.
     */
    public static void setDimmed(TextView view, boolean enabled) {
        if (view != null) view.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * Has the same effect as setDimmed with the same arguments.
     */
    public static void applyDimmed(TextView textView, boolean b) {
        setDimmed(textView, b);
    }
}
