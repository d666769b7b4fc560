/*
 * Static helpers for an Android media player: MIME lookup, bitmap down-scaling, text formatting of
 * durations, counts and ratios, store links, storage permissions, device and ROM detection, and
 * local IP lookup. Several answers are computed on first use and kept in static fields (romType,
 * playServicesAvailable, castServiceEnabled, percentFormat), where null means not yet computed.
 * Storage path lookups pass straight to StorageVolumes, and failures go to Logger2 or to a toast
 * through showErrorRes and showErrorToast. Some methods work in pairs: putParcelableExtra and
 * getParcelableExtra share one nested bundle, requestStoragePermissions and handlePermissionResult
 * cover the request and its result, and removeArticle feeds getFirstLetter.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.cast.framework.ReconnectionService;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.tabs.TabLayout;

import dall.studio.Dall.Player.BaseApplication;
import dall.studio.Dall.Player.MainActivity;
import dall.studio.Dall.Player.PlaylistsActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

public class AppUtils {

    // when true, removeArticle strips a leading "the ", "a " or "an "
    public static boolean articleRemovalEnabled = true;

    /**
     * Created lazily by formatRatio and then reused for every later call; null until the first
     * ratio is formatted.
     */
    @Nullable
    public static DecimalFormat percentFormat;

    /**
     * Cache for getRomType: null until the first call, then fixed for the life of the process.
     */
    @Nullable
    public static RomType romType;

    /**
     * Cache for isPlayServicesAvailable: null means the check has not run yet, and a thrown check
     * is stored as false.
     */
    @Nullable
    public static Boolean playServicesAvailable;

    /**
     * Cache for isCastServiceEnabled, filled on first call; it stays false for the process if Play
     * services were unavailable at that moment.
     */
    @Nullable
    public static Boolean castServiceEnabled;

    /**
     * Result of getRomType; NORMAL covers every device not recognised as one of the other vendor
     * ROMs, and also any failed detection.
     */
    public enum RomType {
        MIUI, MIUI10, EMUI, ZUI, NORMAL
    }

    /**
     * Looks only at the part after the last '/', so dots in directory names never count as an
     * extension; e.g. "music/song.OPUS" gives "opus" and then "audio/ogg". A null name, a name
     * with no dot, or an extension the platform MimeTypeMap does not know all return defaultType.
     */
    public static String getMimeType(@Nullable String fileName, String defaultType) {
        if (fileName == null) {
            return defaultType;
        }
        String ext;
        int slashIndex = fileName.lastIndexOf('/');
        if (slashIndex >= 0) {
            fileName = fileName.substring(slashIndex + 1);
        }
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex >= 0) {
            ext = fileName.substring(dotIndex + 1).toLowerCase(Locale.ENGLISH);
        } else {
            ext = "";
        }
        String mimeType;
        // Opus and Ogg are mapped here by hand before the platform table is consulted.
        if ("opus".equals(ext) || "ogg".equals(ext)) {
            mimeType = "audio/ogg";
        } else {
            mimeType = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        if (mimeType == null) {
            mimeType = defaultType;
        }
        return mimeType;
    }

    @TargetApi(19)
    public static String getFilePath(Context context, Uri uri) {
        return StorageVolumes.getPathFromUri(context, uri);
    }

    /**
     * Returns the shorter side of the default display in pixels; if the WindowManager is missing,
     * the Point stays at 0,0 and the result is 0.
     */
    public static int getScreenMinDimension(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (wm != null) {
            wm.getDefaultDisplay().getSize(size);
        }
        return Math.min(size.x, size.y);
    }

    /**
     * In the two activities that track a current fragment, the fragment may close only while it is
     * the current one; inside any other activity, or none, the answer is always true.
     */
    public static boolean canCloseFragment(Fragment fragment) {
        if (fragment.getActivity() instanceof MainActivity) {
            return ((MainActivity) fragment.getActivity()).isCurrentFragment(fragment);
        } else if (fragment.getActivity() instanceof PlaylistsActivity) {
            return ((PlaylistsActivity) fragment.getActivity()).isCurrentFragment(fragment);
        }
        return true;
    }

    /**
     * Checks the package manager state of the cast ReconnectionService component, where both
     * explicitly enabled and the manifest default count as enabled. Any exception while reading
     * the state is logged and cached as false.
     */
    public static boolean isCastServiceEnabled(Context context) {
        if (castServiceEnabled == null) {
            if (!isPlayServicesAvailable(context)) {
                castServiceEnabled = false;
            } else {
                try {
                    int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context.getPackageName(), ReconnectionService.class.getName()));
                    castServiceEnabled = (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
                } catch (Throwable tr2) {
                    Logger2.logError(tr2);
                    castServiceEnabled = false;
                }
            }
        }
        return castServiceEnabled;
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which are
     * the ones startActivity with an implicit intent can reach.
     */
    public static boolean canResolveIntent(@NonNull Context context, @NonNull Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static boolean canResolveAction(@NonNull Context context, @NonNull String action) {
        Intent intent = new Intent(action);
        return canResolveIntent(context, intent);
    }

    /**
     * A null context, an empty name or a missing PackageManager returns false without a lookup;
     * otherwise any exception from getPackageInfo, such as an unknown package, also means false.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        final PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Asks GoogleApiAvailability once and caches the answer; isCastServiceEnabled relies on this
     * result.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        if (playServicesAvailable == null) {
            try {
                int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                // 0 means the services are available
                playServicesAvailable = (result == 0);
            } catch (Throwable e) {
                Logger2.logError(e);
                playServicesAvailable = false;
            }
        }
        return playServicesAvailable;
    }

    /** Package of the paid player edition. */
    public static final String PLAYER_PACKAGE = "com.example.musicapp";

    /**
     * Prefers the application instance's own answer; only when that instance is not available does
     * it compare the context's package name with PLAYER_PACKAGE, and a null context then gives
     * false.
     */
    public static boolean isPlayerPackage(Context context) {
        BaseApplication app = BaseApplication.getInstance();
        if (app != null) {
            return app.isPlayerPackage();
        }
        return context != null && PLAYER_PACKAGE.equals(context.getPackageName());
    }

    /**
     * 600dp is the smallest-width threshold this code treats as a tablet; e.g. a 411dp phone gives
     * false and a 800dp tablet gives true.
     */
    public static boolean isSmallestWidthTablet(Configuration configuration) {
        return configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * Returns the digest of the UTF-8 bytes as 32 lowercase hex characters through okio's
     * ByteString; both checked exceptions become an AssertionError, since the platform provides
     * MD5 and UTF-8.
     */
    @NonNull
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(s.getBytes("UTF-8"));
            return ByteString.of(digest).hex();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }


    /**
     * Smooth scrollbar sizing is turned off, so the scrollbar thumb is not estimated from partly
     * visible item positions.
     */
    public static GridLayoutManager createGridLayoutManager(Context context, int spanCount) {
        GridLayoutManager linearLayoutManager = new GridLayoutManager(context, spanCount);
        linearLayoutManager.setSmoothScrollbarEnabled(false);
        return linearLayoutManager;
    }

    public static LinearLayoutManager createLinearLayoutManager(Context context) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setSmoothScrollbarEnabled(false);
        return linearLayoutManager;
    }

    public static void openAppInMarket(Context context, String packageName) {
        openMarketListing(context, packageName, null);
    }

    /**
     * Tries three targets in turn, each only if the previous one throws ActivityNotFoundException:
     * the market details URI, a market search by package name, then the Play Store web page. A
     * non-empty 'from' is appended to each as a utm_source referrer. Any other failure, including
     * failure of the last fallback, ends in an error toast.
     */
    public static void openMarketListing(Context context, String packageName, String from) {
        try {
            String ref = TextUtils.isEmpty(from) ? "" : "&referrer=utm_source%3D" + from;

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName + ref));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://search?q=pname:" + packageName + ref));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + ref));
                    context.startActivity(intent);
                }
            }
        } catch (Throwable tr) {
            AppUtils.showErrorRes(context, StringRes.operation_failed, tr, false);
        }
    }

    /**
     * Reads from the nested Bundle stored under the extra key "bundle", which putParcelableExtra
     * creates; returns null when either argument is null or no such bundle exists.
     */
    @Nullable
    public static <T extends Parcelable> T getParcelableExtra(@NonNull Intent intent, @NonNull String name) {
        if (intent != null && name != null) {
            Bundle bundle = intent.getBundleExtra("bundle");
            if (bundle != null) {
                return bundle.getParcelable(name);
            }
        }

        return null;
    }

    /**
     * Parcelables are kept inside one nested Bundle under "bundle", created on first use and
     * reused for later names. A null value does nothing, so it never removes an entry stored
     * earlier.
     */
    public static void putParcelableExtra(@NonNull Intent intent, @NonNull String name, @Nullable Parcelable value) {
        if (intent != null && name != null && value != null) {
            Bundle bundle = intent.getBundleExtra("bundle");
            if (bundle == null) {
                bundle = new Bundle();
                intent.putExtra("bundle", bundle);
            }
            bundle.putParcelable(name, value);
        }
    }


    @Nullable
    public static Bitmap scaleBitmapToBytes(Bitmap bitmap, final int maxSize) {
        if (bitmap == null) {
            return null;
        }
        final int size;
        // getAllocationByteCount exists only from KitKat and counts the whole allocation, which
        // can exceed the pixel bytes when a bitmap reuses a larger buffer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            size = bitmap.getAllocationByteCount();
        } else {
            size = bitmap.getByteCount();
        }
        try {
            if (size > maxSize) {
                final double ratio = (double) maxSize / (double) size;
                final double scale = Math.sqrt(ratio);
                // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                // truncating.
                final int scaleWidth = (int) (bitmap.getWidth() * scale + 0.5);
                final int scaleHeight = (int) (bitmap.getHeight() * scale + 0.5);
                bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true/*filter*/);
                if (Logger2.enabled) {
                    int newSize;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        newSize = bitmap.getAllocationByteCount();
                    } else {
                        newSize = bitmap.getByteCount();
                    }
                    Logger2.debug("Image has been resized. Allocated before: {0} bytes, after: {1} bytes.", size, newSize);
                }
                return bitmap;
            }

            return bitmap;
        } catch (Throwable e) {
            Logger2.logError(e);
            if (e instanceof OutOfMemoryError) {
                System.gc();
            }
            return null;
        }
    }

    @Nullable
    public static Bitmap scaleBitmapToFit(Bitmap bitmap, final int width, final int height) {
        if (bitmap == null) {
            return null;
        }
        try {
            final int srcWidth = bitmap.getWidth();
            final int srcHeight = bitmap.getHeight();
            float scale = Math.max((float) width / (float) srcWidth, (float) height / (float) srcHeight);
            if (scale >= 1f) {
                return bitmap;
            }
            final int scaleWidth = (int) (srcWidth * scale + 0.5f);
            final int scaleHeight = (int) (srcHeight * scale + 0.5f);
            bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true/*filter*/);
            if (Logger2.enabled && bitmap != null) {
                Logger2.debug("Image has been resized. Size before: w {0}, h {1}, after: w {2} h {3}.", srcWidth, srcHeight, bitmap.getWidth(), bitmap.getHeight());
            }
            return bitmap;
        } catch (Throwable e) {
            Logger2.logError(e);
            if (e instanceof OutOfMemoryError) {
                System.gc();
            }
            return null;
        }
    }

    /**
     * With a CollatableComparator the list is sorted first with the collator on; if that throws,
     * it is sorted again with the collator off. Errors from the last attempt are logged with the
     * default locale, never rethrown, so the caller always gets control back.
     */
    public static <T> void sortSafely(List<T> models, Comparator<? super T> comparator) {
        if (comparator instanceof Comparators.CollatableComparator) {
            Comparators.CollatableComparator<? super T> sortableComparator = (Comparators.CollatableComparator<? super T>) comparator;
            sortableComparator.setUseCollator(true);
            try {
                Collections.sort(models, comparator);
            } catch (Throwable tr) {
                sortableComparator.setUseCollator(false);
                try {
                    Collections.sort(models, comparator);
                } catch (Throwable tr2) {
                    Logger2.logError(new IllegalStateException("Locale: " + Locale.getDefault(), tr2));
                }
            }

        } else {
            try {
                Collections.sort(models, comparator);
            } catch (Throwable tr) {
                Logger2.logError(new IllegalStateException("Locale: " + Locale.getDefault(), tr));
            }
        }
    }

    /**
     * Rounds a count down into a coarse range label whose bucket width grows with the count: 0
     * gives "0", 1 to 5 give "1~5", 6 to 10 give "5~10", 37 gives "30~40", 437 gives "400~450" and
     * 1234 gives "1200~1300". At bucket boundaries the lower bound equals the count, e.g. 100
     * gives "100~110".
     */
    public static String getCountRangeLabel(int count) {
        String text;
        if (count == 0) {
            text = "0";
        } else if (count <= 5) {
            text = "1~5";
        } else if (count <= 10) {
            text = "5~10";
        } else if (count <= 100) {
            int min = (count / 10) * 10;
            int max = min + 10;
            text = min + "~" + max;
        } else if (count <= 1000) {
            int min = (count / 50) * 50;
            int max = min + 50;
            text = min + "~" + max;
        } else {
            int min = (count / 100) * 100;
            int max = min + 100;
            text = min + "~" + max;
        }
        return text;
    }

    /**
     * Sets the enabled state and, where styling applies, the text colour and alpha. Enabled
     * buttons take the accent colour and full opacity; disabled ones take the secondary text
     * colour with alpha 0.3 on dark themes and 0.26 on light themes. A null button is ignored.
     */
    public static void setButtonEnabledStyle(@Nullable Button view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (enabled) {
                // The custom theme's accent is used when one is active; otherwise the colour comes
                // from the theme's colorAccent attribute.
                if (ThemeUtils2.isCustomThemeEnabled(view.getContext())) {
                    view.setTextColor(ThemeUtils2.getAccentColor(view.getContext()));
                } else {
                    view.setTextColor(ThemeUtils.getThemeColor(view.getContext(), AttrRes.colorAccent));
                }
                view.setAlpha(1);
            } else {
                view.setTextColor(ThemeUtils.getThemeColor(view.getContext(), AttrRes.textSecondary));
                if (!ThemeUtils.isLightTheme(view.getContext())) {
                    view.setAlpha(0.3f);
                } else {
                    view.setAlpha(0.26f);
                }
            }
        } else {
            // From Lollipop on, colours and alpha are set only while ThemeUtils2 is active.
            if (ThemeUtils2.isCustomThemeEnabled(view.getContext())) {
                if (enabled) {
                    view.setTextColor(ThemeUtils2.getAccentColor(view.getContext()));
                    view.setAlpha(1);
                } else {
                    view.setTextColor(ThemeUtils.getThemeColor(view.getContext(), AttrRes.textSecondary));
                    if (!ThemeUtils.isLightTheme(view.getContext())) {
                        view.setAlpha(0.3f);
                    } else {
                        view.setAlpha(0.26f);
                    }
                }
            }
        }
    }

    /**
     * Child 0 of the TabLayout is taken as the tab strip, and card_padding is applied to its start
     * and end only. Any failure, such as a missing child, is logged and the layout is left as it
     * was.
     */
    public static void setTabLayoutPadding(@NonNull TabLayout tabLayout) {
        try {
            View mTabStrip = tabLayout.getChildAt(0);
            int padding = tabLayout.getResources().getDimensionPixelOffset(DimenRes.card_padding);
            ViewCompat.setPaddingRelative(mTabStrip, padding, 0, padding, 0);
        } catch (Throwable tr) {
            Logger2.logError(tr);
        }
    }

    /**
     * Used to sort or group titles without a leading article: "The Beatles" becomes "Beatles" and
     * "An Album" becomes "Album". The prefix must include the following space, so "Theory" and
     * "Anthem" are kept whole, and the trim drops any extra spaces after the article. Null or
     * empty input is returned unchanged.
     */
    public static String removeArticle(String inputText) {
        if (!articleRemovalEnabled) {
            return inputText;
        }
        if (TextUtils.isEmpty(inputText)) {
            return inputText;
        }
        if (startsWithIgnoreCase(inputText, "the ")) {
            return inputText.substring(4).trim();
        } else if (startsWithIgnoreCase(inputText, "a ")) {
            return inputText.substring(2).trim();
        } else if (startsWithIgnoreCase(inputText, "an ")) {
            return inputText.substring(3).trim();
        }
        return inputText;
    }

    /**
     * Each input character must equal the prefix character or its upper-case form, so a lower-case
     * prefix matches "the", "THE" or "tHe". A prefix longer than the input returns false before
     * any character is read.
     */
    public static boolean startsWithIgnoreCase(String inputText, String orig) {
        final int origLength = orig.length();
        if (origLength > inputText.length()) {
            return false;
        }
        for (int i = 0; i < origLength; ++i) {
            char inputChar = inputText.charAt(i);
            char prefixChar = orig.charAt(i);
            if (inputChar != prefixChar && inputChar != Character.toUpperCase(prefixChar)) {
                return false;
            }
        }
        return true;
    }


    /**
     * A null context or a missing PackageManager is reported as no Bluetooth.
     */
    public static boolean hasBluetooth(Context context) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }


    // 2% of the total disk space, kept between 5 MB and 50 MB
    public static long getDiskCacheSize(File dir) {
        long size = 5 * 1024 * 1024;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // The block count is widened to long before multiplying, so large volumes do not
            // overflow int arithmetic.
            long available = ((long) statFs.getBlockCount()) * statFs.getBlockSize() / 50;
            size = Math.max(Math.min(available, 50 * 1024 * 1024), size);
        } catch (IllegalArgumentException ignored) {
            // fall back to the minimum size
        }
        return size;
    }

    /**
     * Resolves the string resource and hands it to showErrorToast; a null context does nothing.
     */
    public static void showErrorRes(Context context, int msgRes, Throwable tr, boolean show) {
        if (context == null) {
            return;
        }
        showErrorToast(context, context.getString(msgRes), tr, show);
    }

    /**
     * Asks only for the storage permissions not yet granted and returns true only when a request
     * was actually sent, so the caller can wait for the result callback. Below Marshmallow
     * permissions are granted at install time and it always returns false.
     */
    public static boolean requestStoragePermissions(@NonNull Activity context, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            String[] permissions = null;
            if (!read && !write) {
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else if (!read) {
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            } else if (!write) {
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
            if (permissions != null) {
                ActivityCompat.requestPermissions(context, permissions, requestCode);
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    public static void showErrorToast(final Context context, final String desc, Throwable throwable, boolean errorIsDesc) {
        if (context == null) {
            return;
        }
        if (throwable == null) {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(context, desc, duration).show();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(desc);
            sb.append("\n\n");
            sb.append("=== ").append(context.getText(StringRes.description)).append(" ===");
            sb.append("\n\n");
            sb.append(throwable.getClass().getName());
            String localizedMessage = throwable.getLocalizedMessage();
            if (localizedMessage != null && localizedMessage.length() > 0) {
                sb.append(": ");
                sb.append(localizedMessage);
            }

            int duration = Toast.LENGTH_LONG;
            Toast.makeText(context, sb.toString(), duration).show();

            if (errorIsDesc && !Logger2.enabled) {
                Logger2.logError(throwable);
            } else {
                Logger2.logError(desc, throwable);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public static String formatDuration(long duration) {
        long seconds = Math.round((double) duration / 1000.0);
        long hours = TimeUnit.SECONDS.toHours(seconds);
        seconds = seconds - (hours > 0 ? TimeUnit.HOURS.toSeconds(hours) : 0);
        long minutes = seconds > 0 ? TimeUnit.SECONDS.toMinutes(seconds) : 0;
        seconds = seconds - (minutes > 0 ? TimeUnit.MINUTES.toSeconds(minutes) : 0);
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }


    /**
     * Two decimals followed by "X", e.g. 1.5 gives "1.50X"; the separator follows the default
     * locale's DecimalFormat symbols.
     */
    public static String formatRatio(float ratio) {
        if (percentFormat == null) {
            percentFormat = new DecimalFormat("0.00");
        }
        return percentFormat.format(ratio) + "X";
    }

    /**
     * This and the next two methods pass straight to StorageVolumes.
     */
    public static String getStoragePath(Context context, String uuid) {
        return StorageVolumes.getPathById(context, uuid);
    }

    public static String getExternalStoragePath(Context context) {
        return StorageVolumes.getExternalPath(context);
    }

    public static List<String> getStorageVolumePaths(Context context) {
        return StorageVolumes.getVolumePaths(context);
    }

    @Nullable
    public static Activity getActivity(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public static Drawable getDrawable(Context context, int id) {
        return context == null ? null : ContextCompat.getDrawable(context, id);
    }

    /**
     * Column count grows with the current width in dp: under 470 gives 3, under 630 gives 4, under
     * 730 gives 5, under 970 gives 6. From 970 up it is width / 180 but never below 6, e.g. 1440dp
     * gives 8.
     */
    public static int getGridColumnCount(Configuration cfg) {
        int width = cfg.screenWidthDp;
        if (width < 470) return 3;
        else if (width < 630) return 4;
        else if (width < 730) return 5;
        else if (width < 970) return 6;
        else return Math.max(width / 180, 6);
    }

    /**
     * mutate() gives this drawable its own state, so the colour filter does not tint other
     * drawables loaded from the same resource. SRC_ATOP paints the colour only where the drawable
     * already has pixels, keeping its shape and alpha.
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableId, @ColorInt int color) {
        VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(), drawableId, context.getTheme());
        drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    @SuppressLint({"PrivateApi"})
    public static RomType getRomType() {
        if (romType == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
                    try {
                        Class<?> clz = Class.forName("android.os.SystemProperties");
                        String value = (String) clz.getDeclaredMethod("get", String.class).invoke(null, "ro.build.version.emui");
                        if (TextUtils.isEmpty(value)) {
                            romType = RomType.NORMAL;
                        } else {
                            romType = RomType.EMUI;
                        }
                    } catch (Throwable tr) {
                        Logger2.logError(tr);
                    }
                } else if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    try {
                        Class<?> clz = Class.forName("android.os.SystemProperties");
                        String value = (String) clz.getDeclaredMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
                        if (TextUtils.isEmpty(value)) {
                            romType = RomType.NORMAL;
                        } else {
                            // A "V" version is parsed as an integer, e.g. "V12" gives 12 and
                            // MIUI10. A value that is not a plain integer after the V makes
                            // parseInt throw, which is caught below and leads to NORMAL.
                            if (value.startsWith("V") || value.startsWith("v")) {
                                int version = Integer.parseInt(value.substring(1));
                                if (version >= 10) {
                                    romType = RomType.MIUI10;
                                } else {
                                    romType = RomType.MIUI;
                                }
                            } else {
                                romType = RomType.MIUI;
                            }
                        }
                    } catch (Throwable tr) {
                        Logger2.logError(tr);
                    }
                } else if ("ZUK".equalsIgnoreCase(Build.MANUFACTURER)) {
                    try {
                        Class<?> clz = Class.forName("android.os.SystemProperties");
                        String value = (String) clz.getDeclaredMethod("get", String.class).invoke(null, "ro.com.zui.version");
                        if (TextUtils.isEmpty(value)) {
                            romType = RomType.NORMAL;
                        } else {
                            romType = RomType.ZUI;
                        }
                    } catch (Throwable tr) {
                        Logger2.logError(tr);
                    }
                }
            }
            if (romType == null) {
                romType = RomType.NORMAL;
            }
        }
        return romType;
    }

    /**
     * True on Android N and later, unless the ROM is ZUI or MIUI (below 10).
     */
    public static boolean isStockNougat() {
        // getRomType is cached, so calling it twice costs only the first detection.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getRomType() != RomType.ZUI && getRomType() != RomType.MIUI;
    }

    /**
     * The directory is created on first call if absent; the result of mkdirs is not checked, so
     * callers get the File either way.
     */
    public static File getArtworkCacheDir(String cachePath) {
        File dir = new File(cachePath, "artwork-cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Uses the application's cache directory, so the platform may clear it under storage pressure.
     */
    public static File getPicassoCacheDir(Context context) {
        final File cacheDir = context.getApplicationContext().getCacheDir();
        File diskCacheDir = new File(cacheDir, "picasso-cache");
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
        return diskCacheDir;
    }

    /**
     * Does nothing unless debug logging is enabled. The data source goes to the ErrorReporter that
     * the application returns from getPlaybackSettings; reporting is skipped when the application
     * or reporter is null.
     */
    public static void reportDebugError(Object dataSource) {
        if (!Logger2.enabled) {
            return;
        }
        BaseApplication application = BaseApplication.getInstance();
        if (application != null) {
            ErrorReporter errorReporter = application.getPlaybackSettings();
            if (errorReporter != null) {
                errorReporter.report(dataSource);
            }
        }
    }

    public static float dipToPixels(Resources res, int dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, res.getDisplayMetrics());
    }


    /** rounded **/
    public static int dipToPixelsInt(Resources res, int dipValue) {
        // Rounds to the nearest pixel: 15dp at density 1.5 is 22.5 and becomes 23.
        return (int) (dipToPixels(res, dipValue) + 0.5);
    }

    /**
     * Returns the raw data field of the resolved attribute, such as a colour value; when the
     * attribute does not resolve, the new TypedValue's data is still 0.
     */
    public static int getThemeAttrValue(Context context, int attrRes) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrRes, typedValue, true);
        return typedValue.data;
    }

    /**
     * From Lollipop the public getter is used. On older versions the filter is read from the
     * drawable's private paint through reflection, and any failure returns null.
     */
    public static ColorFilter getBitmapColorFilter(BitmapDrawable bd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return bd.getColorFilter();
        }
        try {
            Class<?> clz = BitmapDrawable.class;
            Field f = clz.getDeclaredField("mBitmapState");
            f.setAccessible(true);
            Object state = f.get(bd);
            clz = state.getClass();
            f = clz.getDeclaredField("mPaint");
            f.setAccessible(true);
            Object value = f.get(state);
            if (value instanceof Paint) {
                return ((Paint) value).getColorFilter();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns true only when there is at least one result and none was denied, so an empty array
     * counts as failure. On a failure from Nougat on, the user is sent towards the app's settings
     * screen. If a rationale may be shown for every storage permission, a dialog offers settings
     * or exit. Otherwise the code shows a toast, opens settings and finishes the activity.
     */
    public static boolean handlePermissionResult(@NonNull final Activity activity, @NonNull int[] grantResults) {
        boolean success = false;
        if (grantResults.length > 0) {
            success = true;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    success = false;
                    break;
                }
            }
        }
        if (!success && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                // the dialog is shown only when a rationale may be shown for every permission
                String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                boolean showRationale = true;
                for (String perm : permissions) {
                    if (!activity.shouldShowRequestPermissionRationale(perm)) {
                        showRationale = false;
                        break;
                    }
                }

                if (showRationale) {
                    MessageDialog dialog = new MessageDialog(activity, activity.getString(StringRes.permission_needed), activity.getString(StringRes.permission_required_desc));
                    // The dialog cannot be dismissed by back or an outside touch, so the user must
                    // choose one of the two buttons.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(StringRes.edit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                final Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivity(intent);
                                activity.finish();
                            } catch (Throwable tr) {
                                Logger2.logError(tr);
                            }
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(StringRes.exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                activity.finish();
                            } catch (Throwable tr) {
                                Logger2.logError(tr);
                            }
                        }
                    });
                    dialog.show();
                } else {
                    Toast.makeText(activity, StringRes.permission_required_desc, Toast.LENGTH_LONG).show();
                    final Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                    activity.finish();
                }
            } catch (Throwable tr) {
                Logger2.logError(tr);
            }
        }
        return success;
    }

    /**
     * Returns the first character of the title after the optional article removal, e.g. "The Who"
     * gives "W"; null or an empty result returns null.
     */
    public static String getFirstLetter(String orig, boolean applyRemoveArticle) {
        if (applyRemoveArticle) {
            orig = removeArticle(orig);
        }
        if (TextUtils.isEmpty(orig)) {
            return null;
        }
        return Character.toString(orig.charAt(0));
    }

    /**
     * Acts only on Android 10 (API 29): the item is first marked pending with its own update, and
     * IS_PENDING 0 is then put into the caller's values. The caller must apply those values
     * afterwards to clear the flag. On other versions, or with any null argument, nothing changes.
     */
    public static void updatePendingStatus(ContentResolver cr, Uri uri, ContentValues values) {
        if (cr != null && uri != null && values != null) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                ContentValues pendingValues = new ContentValues();
                pendingValues.put(MediaStore.Audio.Media.IS_PENDING, 1);
                cr.update(uri, pendingValues, null, null);
                values.put(MediaStore.Audio.Media.IS_PENDING, 0);
            }
        }
    }

    /**
     * Prefers the label from the package manager and falls back to the app_name string when it is
     * null.
     */
    public static String getAppName(Context context) {
        CharSequence label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        return label != null ? label.toString() : context.getString(StringRes.app_name);
    }

    /**
     * Any lookup failure is logged and the fixed fallback "1.0.0" is returned.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            Logger2.logError("package not found", e);
        }
        return "1.0.0";
    }

    /**
     * Returns the resource id the attribute points to, or 0 when the theme does not resolve it.
     */
    public static int getThemeAttrResourceId(Context context, int attrRes) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attrRes, typedValue, true)) {
            return typedValue.resourceId;
        }
        return 0;
    }

    /**
     * First tries the Wi-Fi connection's address, then the first non-loopback IPv4 address of any
     * network interface, and returns null when neither is found. Errors while listing interfaces
     * are logged.
     */
    public static String getLocalIpAddress(Context context) {
        {
            WifiManager wifiManager = null;
            if (context != null) {
                context = context.getApplicationContext();
                wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    int ipAddress = wifiInfo.getIpAddress();
                    if (ipAddress != 0) {
                        return String.format(Locale.US, "%d.%d.%d.%d",
                                ipAddress & 0xff,
                                (ipAddress >> 8) & 0xff,
                                (ipAddress >> 16) & 0xff,
                                (ipAddress >> 24) & 0xff);
                    }
                }
            }
        }
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress inetAddress : inetAddresses) {
                    // Loopback and IPv6 addresses are skipped, and the scan returns the first
                    // address that passes, in the order the system lists interfaces.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Throwable tr) {
            Logger2.logError(tr);
        }
        return null;
    }
}
