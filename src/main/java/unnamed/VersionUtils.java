package unnamed;

import kotlin.KotlinVersion;

/**
 * Provides util methods for dealing with version strings.
 */
public final class VersionUtils {

    /**
     * Returns the Kotlin runtime version, or null if Kotlin is not available.
     */
    public static String getKotlinVersion() {
        // Touching KotlinVersion throws NoClassDefFoundError when the Kotlin runtime is not on the
        // classpath.
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
