package unnamed;

/**
 * A label with its key and detail text, all fixed at construction.
 */
public class LabelPair {
    public final String label;
    public final String key;
    public final String detail;

    public LabelPair(String label, String key, String value) {
        this.label = label;
        this.key = key;
        this.detail = value;
    }
}
