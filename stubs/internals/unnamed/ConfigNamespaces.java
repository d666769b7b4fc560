package unnamed;

import android.content.ContentResolver;
import android.net.Uri;

// Stand-in for Play services' internal phenotype namespace helper (no served library exposes it
// under this name); members its callers use.
public final class ConfigNamespaces {
    private ConfigNamespaces() {
    }

    /**
     * The content URI whose authority is the given package.
     */
    public static Uri contentUriFor(String packageName) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(packageName).build();
    }

    // The flag classes name the same lookup differently.
    public static Uri forPackage(String packageName) {
        return contentUriFor(packageName);
    }

    public static Uri forNamespace(String packageName) {
        return contentUriFor(packageName);
    }

    public static Uri of(String packageName) {
        return contentUriFor(packageName);
    }
}
