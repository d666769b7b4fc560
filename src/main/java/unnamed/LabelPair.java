package unnamed;

/**
 * A label with its detail text, both fixed at construction.
 */
public class LabelPair {
    public final String label;
    public final String detail;

    public LabelPair(String label, String key, String value) {
        this.label = label;
        this.detail = value;
    }
}
