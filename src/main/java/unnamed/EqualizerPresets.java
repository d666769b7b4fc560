/*
 * Builds the equalizer preset list for the app from the device's audio effect. Band count, level
 * range, band frequency labels and built-in presets are read once from a temporary Equalizer and
 * cached in a static Settings2; if reading fails, fixed five-band defaults are used instead. Each
 * EqualizerPresets instance copies those settings, appends presets from PresetDatabase and one
 * User preset holding the stored band levels, gives zero levels to any preset lacking them, and
 * sorts the list. Display names come from string resources and are refreshed in the cache when the
 * app language changes between calls.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.EqPreset.PresetSource;

public class EqualizerPresets {
    /**
     * At most one decimal place, so 3600 Hz prints as 3.6 kHz and 14000 Hz as 14 kHz.
     */
    public static final DecimalFormat FREQUENCY_FORMAT = new DecimalFormat("#.#");
    public final short bandCount;
    /**
     * Lowest and highest band level as given by Equalizer.getBandLevelRange, in millibels; the
     * fallback is -1500 to 1500.
     */
    public final short[] bandLevelRange;
    public final String[] bandNames;
    public final List<EqPreset> presets = new ArrayList<>();
    /**
     * Created on the first getSettings call and reused afterward, whether it was filled from the
     * device or from loadDefaults; later calls only update display names and language.
     */
    public static Settings2 cachedSettings;

    /**
     * Device-derived equalizer description shared by all instances; language records the locale
     * string the display names were last localized for.
     */
    public static class Settings2 {
        public short bandCount;
        public String[] bandNames;
        public short[] bandLevelRange;
        public List<EqPreset> presets = new ArrayList<>();
        public String language;
    }

    /**
     * Takes millihertz, as Equalizer.getCenterFreq reports. The integer division happens before
     * widening to float, so fractional hertz are dropped: 60000 gives 60 and "60 Hz". Only values
     * above 1000 Hz switch to kHz, so exactly 1000 Hz prints as "1000 Hz".
     */
    public static String formatFrequency(int millihertz) {
        float frequency = millihertz / 1000;
        if (frequency > 1000) {
            return FREQUENCY_FORMAT.format(frequency / 1000) + " kHz";
        } else {
            return FREQUENCY_FORMAT.format(frequency) + " Hz";
        }
    }

    /**
     * Returns the "language" preference when set. Otherwise builds a tag from the default locale,
     * such as "en_US", or just "en" when the country is empty, or an empty string when both parts
     * are empty. getSettings only compares this value to decide whether names need relocalizing.
     */
    public static String getLanguage(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("language", null);
        if (language == null) {
            Locale locale = Locale.getDefault();
            StringBuilder builder = new StringBuilder();
            if (locale != null) {
                if (!TextUtils.isEmpty(locale.getLanguage())) {
                    builder.append(locale.getLanguage());
                }
                if (!TextUtils.isEmpty(locale.getCountry())) {
                    if (builder.length() > 0) builder.append("_");
                    builder.append(locale.getCountry());
                }
            }
            language = builder.toString();
        }
        return language;
    }

    public static Settings2 getSettings(Context context) {
        if (cachedSettings == null) {
            cachedSettings = new Settings2();
            cachedSettings.language = getLanguage(context);
            MediaPlayer mediaPlayer = null;
            Equalizer tempEqualizer = null;
            try {
                // The MediaPlayer exists only to provide an audio session id for the temporary
                // Equalizer; both are released in finally whether reading succeeds or fails.
                mediaPlayer = new MediaPlayer();
                tempEqualizer = new Equalizer(0xffffffff, mediaPlayer.getAudioSessionId());

                // Add bands.
                cachedSettings.bandCount = tempEqualizer.getNumberOfBands();
                cachedSettings.bandLevelRange = tempEqualizer.getBandLevelRange();
                cachedSettings.bandNames = new String[cachedSettings.bandCount];
                // Each band's label is its center frequency, formatted by formatFrequency.
                for (short i = 0; i < cachedSettings.bandCount; i++) {
                    cachedSettings.bandNames[i] = formatFrequency(tempEqualizer.getCenterFreq(i));
                }

                // Add presets.
                cachedSettings.presets.clear();
                short presetCount = tempEqualizer.getNumberOfPresets();
                for (short i = 0; i < presetCount; i++) {
                    EqPreset eqPreset = new EqPreset(PresetSource.DEFAULT);
                    eqPreset.name = tempEqualizer.getPresetName(i);
                    eqPreset.displayName = localizePresetName(context, eqPreset.name);

                    // Load levels.
                    tempEqualizer.usePreset(i);
                    eqPreset.levels = new short[cachedSettings.bandCount];
                    for (short band = 0; band < cachedSettings.bandCount; band++) {
                        eqPreset.levels[band] = tempEqualizer.getBandLevel(band);
                    }
                    cachedSettings.presets.add(eqPreset);
                }

            } catch (Throwable ex) {
                Logger2.logError(ex);
                loadDefaults(cachedSettings, context);
            } finally {
                // Release the equalizer.
                if (tempEqualizer != null) tempEqualizer.release();

                // Release the media player.
                if (mediaPlayer != null) mediaPlayer.release();
            }
        } else {
            // On later calls, only display names are redone, and only when the language differs
            // from the one they were built for. USER presets get the eq_user string, DEFAULT ones
            // their localized name, and other sources keep their names. Instances hold these same
            // EqPreset objects, so existing instances see the new names too.
            String language = getLanguage(context);
            if (!TextUtils.equals(cachedSettings.language, language)) {
                for (EqPreset eqPreset : cachedSettings.presets) {
                    if (eqPreset.source == PresetSource.USER) {
                        eqPreset.displayName = context.getString(StringRes.eq_user);
                    } else if (eqPreset.source == PresetSource.DEFAULT) {
                        eqPreset.displayName = localizePresetName(context, eqPreset.name);
                    }
                }
                cachedSettings.language = language;
            }
        }
        return cachedSettings;
    }

    /**
     * Fallback when the platform equalizer can't be read: five bands centered at 60 Hz, 230 Hz,
     * 910 Hz, 3.6 kHz and 14 kHz with levels from -1500 to 1500, and ten named presets whose level
     * arrays line up with those five bands.
     */
    public static void loadDefaults(Settings2 settings, Context context) {
        settings.bandCount = 5;
        settings.bandLevelRange = new short[]{-1500, 1500};
        int[] bandFrequencies = new int[]{60000, 230000, 910000, 3600000, 14000000};
        settings.bandNames = new String[settings.bandCount];
        for (short i = 0; i < settings.bandCount; i++) {
            settings.bandNames[i] = formatFrequency(bandFrequencies[i]);
        }

        settings.presets.clear();
        settings.presets.add(new EqPreset(PresetSource.DEFAULT, "Normal", new short[]{300, 0, 0, 0, 300}));
        settings.presets.add(new EqPreset(PresetSource.DEFAULT, "Classical", new short[]{500, 300, -200, 400, 400}));
        settings.presets.add(new EqPreset(PresetSource.DEFAULT, "Dance", new short[]{600, 0, 200, 400, 100}));
        settings.presets.add(new EqPreset(PresetSource.DEFAULT, "Flat", new short[]{0, 0, 0, 0, 0}));
        settings.presets.add(new EqPreset(PresetSource.DEFAULT, "Folk", new short[]{300, 0, 0, 200, -100}));
        settings.presets.add(new EqPreset(PresetSource.DEFAULT, "Heavy Metal", new short[]{400, 100, 900, 300, 0}));
        settings.presets.add(new EqPreset(PresetSource.DEFAULT, "Hip Hop", new short[]{500, 300, 0, 100, 300}));
        settings.presets.add(new EqPreset(PresetSource.DEFAULT, "Jazz", new short[]{400, 200, -200, 200, 500}));
        settings.presets.add(new EqPreset(PresetSource.DEFAULT, "Pop", new short[]{-100, 200, 500, 100, -200}));
        settings.presets.add(new EqPreset(PresetSource.DEFAULT, "Rock", new short[]{500, 300, -100, 300, 500}));

        // Localize preset names.
        for (EqPreset eqPreset : settings.presets) {
            if (eqPreset.source == PresetSource.DEFAULT) {
                eqPreset.displayName = localizePresetName(context, eqPreset.name);
            }
        }
    }

    /**
     * Maps the ten known preset names to string resources, ignoring case. Any other name,
     * including null, is returned unchanged, and -1 marks that no match was found.
     */
    public static String localizePresetName(Context context, String name) {
        int resId = -1;
        if ("normal".equalsIgnoreCase(name)) {
            resId = StringRes.eq_normal;
        } else if ("classical".equalsIgnoreCase(name)) {
            resId = StringRes.eq_classical;
        } else if ("dance".equalsIgnoreCase(name)) {
            resId = StringRes.eq_dance;
        } else if ("flat".equalsIgnoreCase(name)) {
            resId = StringRes.eq_flat;
        } else if ("folk".equalsIgnoreCase(name)) {
            resId = StringRes.eq_folk;
        } else if ("heavy metal".equalsIgnoreCase(name)) {
            resId = StringRes.eq_heavy_metal;
        } else if ("hip hop".equalsIgnoreCase(name)) {
            resId = StringRes.eq_hip_hop;
        } else if ("jazz".equalsIgnoreCase(name)) {
            resId = StringRes.eq_jazz;
        } else if ("pop".equalsIgnoreCase(name)) {
            resId = StringRes.eq_pop;
        } else if ("rock".equalsIgnoreCase(name)) {
            resId = StringRes.eq_rock;
        }
        return resId == -1 ? name : context.getString(resId);
    }

    public static EqualizerPresets create(Context context, AudioEffectsHelper audioEffects) {
        return new EqualizerPresets(context, audioEffects);
    }

    public EqualizerPresets(Context context, AudioEffectsHelper audioEffects) {
        // Load default settings.
        Settings2 settings = getSettings(context);
        bandCount = settings.bandCount;
        bandLevelRange = settings.bandLevelRange;
        bandNames = settings.bandNames;
        presets.clear();
        // Only references are copied, so the cached DEFAULT presets are shared by every instance,
        // including their level arrays.
        presets.addAll(settings.presets);

        // Load presets added by the user.
        try {
            // If the preset database fails, the error is logged and the list keeps only the
            // built-in presets.
            presets.addAll(PresetDatabase.loadPresets(context));
        } catch (Throwable ex) {
            Logger2.logError(ex);
        }

        // Add user preset.
        EqPreset previousEqSettings = new EqPreset(PresetSource.USER);
        previousEqSettings.name = "User";
        previousEqSettings.displayName = context.getString(StringRes.eq_user);
        previousEqSettings.levels = audioEffects.getStoredBandLevels();
        presets.add(previousEqSettings);

        // Make sure all presets contain respective levels.
        for (EqPreset eqPreset : presets) {
            // A preset without levels gets bandCount zeros, a flat curve, so later code can index
            // levels by band.
            if (eqPreset.levels == null) {
                // Initialize with flat levels.
                eqPreset.levels = new short[bandCount];
            }
        }

        // Sort presets.
        AppUtils.sortSafely(presets, Comparators.getSortOrderComparator());
    }

    /**
     * Matches the name exactly, with case. An empty or null name, or no match, falls back to the
     * first preset after sorting. The constructor appends the User preset, so the list has at
     * least one entry to return.
     */
    public EqPreset getPreset(String name) {
        if (TextUtils.isEmpty(name)) {
            return presets.get(0);
        }
        for (EqPreset eqPreset : presets) {
            if (name.equals(eqPreset.name)) {
                return eqPreset;
            }
        }
        return presets.get(0);
    }
}
