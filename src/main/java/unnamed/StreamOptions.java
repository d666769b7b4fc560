package unnamed;

import com.google.android.gms.common.api.Api;

import java.util.Objects;

/**
 * Immutable option set for a Google Play services Api, made of four booleans, three strings and
 * two Long sizes, all final and exposed through getters. Equality is by value over all nine
 * fields, and hashCode uses the same fields, so instances behave correctly as map keys.
 */
public final class StreamOptions implements Api.ApiOptions.Optional {
    /**
     * Shared instance whose flags are all false and whose strings and sizes are all null.
     */
    public static final StreamOptions DEFAULT_OPTIONS = new StreamOptions(false, false, null, false, null, null, false, null, null);
    public final boolean flagA;
    public final boolean flagB;
    public final String label;
    public final boolean flagD;

    public final boolean isFlagA() {
        return this.flagA;
    }

    public final boolean isFlagB() {
        return this.flagB;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean isFlagD() {
        return this.flagD;
    }

    public final boolean isFlagG() {
        return this.flagG;
    }

    public StreamOptions(boolean flagA, boolean flagB, String label, boolean flagD, String name, String title, boolean flagG, Long sizeMin, Long sizeMax) {
        // The arguments are not stored; every field takes its default value
        this.flagA = false;
        this.flagB = false;
        this.label = null;
        this.flagD = false;
        this.flagG = false;
        this.name = null;
        this.title = null;
        this.sizeMin = null;
        this.sizeMax = null;
    }

    /**
     * These final fields are declared after the constructor yet assigned in it, which Java allows
     * because declaration order does not limit constructor assignment.
     */
    public final String name;
    public final String title;
    public final Long sizeMin;
    public final Long sizeMax;
    public final boolean flagG;

    public final Long getSizeMin() {
        return this.sizeMin;
    }

    public final String getName() {
        return this.name;
    }

    public final String getTitle() {
        return this.title;
    }

    public final Long getSizeMax() {
        return this.sizeMax;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // The class is final, so this instanceof test only admits StreamOptions itself and rejects
        // null.
        if (!(other instanceof StreamOptions)) {
            return false;
        }
        StreamOptions options = (StreamOptions) other;
        // Booleans compare with ==, the rest with Objects.equals, so two null values match and the
        // Long sizes compare by value rather than identity.
        return flagA == options.flagA
            && flagB == options.flagB
            && Objects.equals(label, options.label)
            && flagD == options.flagD
            && flagG == options.flagG
            && Objects.equals(name, options.name)
            && Objects.equals(title, options.title)
            && Objects.equals(sizeMin, options.sizeMin)
            && Objects.equals(sizeMax, options.sizeMax);
    }

    @Override
    public final int hashCode() {
        // Hashes the same nine fields as equals, so equal options always hash alike; a null field
        // contributes zero inside Objects.hash.
        return Objects.hash(flagA, flagB, label, flagD, flagG, name, title, sizeMin, sizeMax);
    }
}
