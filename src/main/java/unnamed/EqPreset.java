package unnamed;

/**
 * An equalizer preset: the device's, one saved in the eq_preset table, or the user's manual
 * levels.
 */
public class EqPreset {

    /**
     * Declared in list order: device presets, then saved ones, then the user's.
     */
    public enum PresetSource {
        DEFAULT, DB, USER;

        public int getOrder() {
            return ordinal();
        }
    }

    public final PresetSource source;
    public long id;
    public String key;
    public String name;
    public String displayName;
    public short[] levels;

    public EqPreset(PresetSource source) {
        this.source = source;
    }

    public EqPreset(PresetSource source, String name, short[] levels) {
        this.source = source;
        this.name = name;
        this.levels = levels;
    }

    /**
     * The spinner shows this.
     */
    @Override
    public String toString() {
        return displayName != null ? displayName : name;
    }
}
