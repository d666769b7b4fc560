/*
 * Reads an allow-list from the XML resource once, in the constructor, into a map of package names
 * to certificate digests, and isCallerAllowed checks each connecting client against it. A caller
 * passes when its uid is this app's or the system's, or when its package is listed, belongs to the
 * calling uid, and either has no digests or has a signing certificate whose SHA-256 matches one of
 * them.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Process;

import org.xmlpull.v1.XmlPullParser;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Decides which media browser clients may browse the library: this app, the system, and the apps
 * listed in xml/allowed_media_browser_callers (by package, and by certificate digest where one is
 * given).
 */
public class CallerValidator {
    /**
     * Package name to allowed SHA-256 certificate digests; an empty set allows the package by name.
     */
    private final Map<String, Set<String>> allowedCallers = new HashMap<>();

    public CallerValidator(Context context) {
        XmlResourceParser parser = null;
        try {
            // The parser is closed in finally, whether parsing completes or fails.
            parser = context.getResources().getXml(StringIds.allowed_media_browser_callers);
            String currentPackage = null;
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("caller".equals(parser.getName())) {
                        // Each caller tag sets the package that later signature tags belong to;
                        // when a package appears twice, its existing digest set is reused, so the
                        // digests are merged.
                        currentPackage = parser.getAttributeValue(null, "package");
                        if (currentPackage != null && !allowedCallers.containsKey(currentPackage)) {
                            allowedCallers.put(currentPackage, new HashSet<String>());
                        }
                    } else if ("signature".equals(parser.getName()) && currentPackage != null) {
                        // A signature tag is counted only after some caller tag has named a
                        // package; before that, currentPackage is null and the tag is skipped.
                        final String digest = parser.nextText();
                        if (digest != null) {
                            allowedCallers.get(currentPackage).add(normalize(digest));
                        }
                    }
                }
                event = parser.next();
            }
        } catch (Throwable error) {
            // A parse error is logged, and the packages and digests read before it stay in effect.
            Logger2.logError(error);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        // This app's own process and the system are always allowed, with no look-up.
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        final Set<String> digests = allowedCallers.get(callingPackage);
        if (digests == null) {
            return false;
        }
        final PackageManager packageManager = context.getPackageManager();
        // The claimed package name is accepted only if the calling uid actually owns it, so a
        // listed name alone is not enough.
        final String[] packages = packageManager.getPackagesForUid(callingUid);
        boolean ownsPackage = false;
        if (packages != null) {
            for (String name : packages) {
                if (callingPackage.equals(name)) {
                    ownsPackage = true;
                    break;
                }
            }
        }
        if (!ownsPackage) {
            return false;
        }
        // A listed package with no signature entries is allowed by name alone.
        if (digests.isEmpty()) {
            return true;
        }
        try {
            @SuppressWarnings("deprecation")
            final PackageInfo info = packageManager.getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                for (android.content.pm.Signature signature : info.signatures) {
                    final StringBuilder hex = new StringBuilder();
                    // Digests are written as lowercase hex without separators, matching what
                    // normalize stored.
                    for (byte b : sha256.digest(signature.toByteArray())) {
                        hex.append(String.format(Locale.US, "%02x", b));
                    }
                    // A match on any one of the package's signing certificates is enough.
                    if (digests.contains(hex.toString())) {
                        return true;
                    }
                }
            }
        } catch (Throwable error) {
            Logger2.logError(error);
        }
        // Reached when no certificate matched, no signatures were available, or the look-up
        // failed.
        return false;
    }

    private static String normalize(String digest) {
        // Strips colons and whitespace and lowercases, so "AB:CD EF" becomes "abcdef".
        return digest.replace(":", "").replaceAll("\\s", "").toLowerCase(Locale.US);
    }
}
