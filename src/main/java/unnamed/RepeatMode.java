package unnamed;

/**
 * Repeat setting of the queue. The value is what the "repeat" preference stores; next() is the
 * order the repeat buttons step through.
 */
public enum RepeatMode {
    REPEAT_NONE(0, StringRes.repeat_off),
    REPEAT_ALL(1, StringRes.repeat_all),
    REPEAT_ONE(2, StringRes.repeat_one);

    private final int value;
    private final int labelRes;

    RepeatMode(int value, int labelRes) {
        this.value = value;
        this.labelRes = labelRes;
    }

    public int getValue() {
        return value;
    }

    /** Text shown for the mode (button toast). */
    public int getLabelRes() {
        return labelRes;
    }

    public RepeatMode next() {
        RepeatMode[] modes = values();
        return modes[(ordinal() + 1) % modes.length];
    }

    /** The mode stored as value; an unknown value gives REPEAT_NONE. */
    public static RepeatMode fromValue(int value) {
        for (RepeatMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return REPEAT_NONE;
    }
}
