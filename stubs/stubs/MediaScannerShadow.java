/*
 * Stand-in for the system media scanner behind the static MediaScannerConnection.scanFile(Context, String[],
 * String[], OnScanCompletedListener). Robolectric's own shadow of it only records the paths and never calls back;
 * this one asks the "media" provider to scan each file ("scan_file", answered by MediaStoreProvider) on a background
 * thread, as the framework does, and then calls the listener with the path and the item's URI. Use it with
 * {@code @Config(shadows = MediaScannerShadow.class)}. (The connection API, new MediaScannerConnection(...).connect()
 * and scanFile(path, mime), needs no shadow: the framework code itself calls the registered provider.)
 */
package stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {

    @Implementation
    protected static void scanFile(final Context context, final String[] paths, final String[] mimeTypes,
            final MediaScannerConnection.OnScanCompletedListener callback) {
        final Thread thread = new Thread(() -> {
            for (final String path : paths) {
                Uri uri = null;
                try {
                    final Bundle out = context.getContentResolver().call(MediaStoreProvider.AUTHORITY, "scan_file",
                            path, null);
                    uri = out == null ? null : out.getParcelable(MediaStoreProvider.EXTRA_URI);
                } catch (RuntimeException e) {
                    // no provider: nothing scanned, the listener still hears of the path
                }
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }, "media-scanner");
        thread.setDaemon(true);
        thread.start();
    }
}
