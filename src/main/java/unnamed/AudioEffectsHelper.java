/*
 * Stores the equalizer, reverb, bass boost, virtualizer and loudness settings as individual keys
 * in the default preferences, so the equalizer screen and the player read the same values. Band
 * levels are stored as comma-separated text through toDataString and read back with
 * fromDataString. Every setter uses apply, so the write finishes asynchronously while the
 * in-memory value is updated at once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The effect settings the equalizer screen edits and the player applies, kept in the default
 * preferences.
 */
public class AudioEffectsHelper {
    private final SharedPreferences prefs;

    public AudioEffectsHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isEnabled() {
        // Effects are off until the user turns them on.
        return prefs.getBoolean("eqEnabled", false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("eqEnabled", enabled).apply();
    }

    /**
     * Null until levels were set.
     */
    public short[] getBandLevels() {
        // The active levels; the ones kept for the manual preset live under the separate key
        // eqUserLevels.
        return fromDataString(prefs.getString("eqBandLevels", null));
    }

    /**
     * Passing null stores null, which SharedPreferences treats as removing the key, so
     * getBandLevels then returns null again.
     */
    public void setBandLevels(short[] levels) {
        prefs.edit().putString("eqBandLevels", toDataString(levels)).apply();
    }

    /**
     * Keeps the levels of the manual (user) preset.
     */
    public void storeBandLevels(short[] levels) {
        prefs.edit().putString("eqUserLevels", toDataString(levels)).apply();
    }

    /**
     * The levels storeBandLevels kept; null until the user set some.
     */
    public short[] getStoredBandLevels() {
        return fromDataString(prefs.getString("eqUserLevels", null));
    }

    public String getPresetName() {
        return prefs.getString("eqPreset", null);
    }

    public void setPresetName(String name) {
        prefs.edit().putString("eqPreset", name).apply();
    }

    public int getReverbPreset() {
        // The reverb preset and all strengths and gains default to 0 when never set.
        return prefs.getInt("reverbPreset", 0);
    }

    public void setReverbPreset(int preset) {
        prefs.edit().putInt("reverbPreset", preset).apply();
    }

    public int getBassStrength() {
        return prefs.getInt("bassStrength", 0);
    }

    public void setBassStrength(int strength) {
        prefs.edit().putInt("bassStrength", strength).apply();
    }

    public int getVirtualizerStrength() {
        return prefs.getInt("virtualizerStrength", 0);
    }

    public void setVirtualizerStrength(int strength) {
        prefs.edit().putInt("virtualizerStrength", strength).apply();
    }

    public int getLoudnessGain() {
        return prefs.getInt("loudnessGain", 0);
    }

    public void setLoudnessGain(int gain) {
        prefs.edit().putInt("loudnessGain", gain).apply();
    }

    /**
     * Levels as comma-separated numbers, e.g. {300, 0, -200} gives "300,0,-200".
     */
    public static String toDataString(short[] levels) {
        // Null is passed through so a null array clears the stored key instead of writing text.
        if (levels == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < levels.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(levels[i]);
        }
        return builder.toString();
    }

    public static short[] fromDataString(String data) {
        // An empty array is written as "", which reads back as null rather than as an empty array.
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // For example, "300, 0,-200" splits into three parts, and trim allows the space, giving
        // {300, 0, -200}.
        final String[] parts = data.split(",");
        final short[] levels = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not a number or lies outside the short range, such as "40000", makes
            // parseShort throw NumberFormatException, which is not caught here.
            levels[i] = Short.parseShort(parts[i].trim());
        }
        return levels;
    }
}
