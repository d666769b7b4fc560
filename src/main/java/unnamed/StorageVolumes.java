/*
 * Turns content, document and file URIs into filesystem paths and keeps a static cache of the
 * removable, non-primary storage volumes. Every lookup by id, path or label first calls
 * initVolumes, which fills the cache once from the first source that succeeds. On API 24 and later
 * that is the StorageManager volume list, then reflective getVolumeList, then the system
 * storage_list XML. Path resolution dispatches on the URI's scheme and authority, and reads the
 * _data column through getDataColumn when no direct mapping applies.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StorageVolumes {
    /**
     * Appended to only by the three loaders. Only entries from loadVolumesApi24 carry a
     * StorageVolume.
     */
    public static List<VolumeInfo> volumes = new ArrayList<>();
    /**
     * Set after the first initVolumes call whatever its outcome, so the cache is built once per
     * process and is never refreshed, even when it stays empty.
     */
    public static boolean initialized = false;

    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Returns the _data value of the first row. Any exception returns null, and the finally
        // block still closes the cursor. If there is no cursor or no row, it falls back to the
        // URI's encoded path, but only when a file exists there.
        Cursor cursor = null;
        String path = null;
        String[] projection = new String[]{"_data"};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                int index = cursor.getColumnIndexOrThrow("_data");
                path = cursor.getString(index);
                return path;
            }
        } catch (Throwable e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the query produced no row. For example, an encoded path
        // "/sdcard/a.txt" naming an existing file is returned unchanged.
        try {
            String encodedPath = uri.getEncodedPath();
            if ((encodedPath != null) && new File(encodedPath).exists()) {
                path = encodedPath;
            }
            return path;
        } catch (Throwable err) {
        }
        return path;
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static String getVolumeLabel(Context context, String id) {
        // An empty id, an unknown id or a missing label gives null. A label of exactly nine
        // characters with '-' at index 4, such as "AB12-CD34", is also treated as absent.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        initVolumes(context);
        for (VolumeInfo info : volumes) {
            if (id.equals(info.id)) {
                if (info.label == null) {
                    return null;
                } else if (info.label.length() == 9 && info.label.charAt(4) == '-') {
                    return null;
                } else {
                    return info.label;
                }
            }
        }
        return null;
    }

    public static String getExternalPath(Context context) {
        // Returns the first cached volume whose lowercased id contains neither "usb" nor "udisk"
        // and whose path is not under /storage/private. The volume's path is returned even if it
        // is null, and null is returned when no volume passes.
        initVolumes(context);
        for (VolumeInfo info : volumes) {
            if (info.id != null) {
                String label = info.id.toLowerCase(Locale.ENGLISH);
                if (label.contains("usb") || label.contains("udisk")) {
                    continue;
                }
            }
            if (info.path != null && info.path.toLowerCase(Locale.ENGLISH).startsWith("/storage/private")) {
                continue;
            }
            return info.path;
        }
        return null;
    }

    public static String getPathById(Context context, String id) {
        // Exact, case-sensitive id match. Ids from the API 24 loader are UUIDs as reported, while
        // the other loaders use the lowercased directory name.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        initVolumes(context);
        for (VolumeInfo info : volumes) {
            if (id.equals(info.id)) {
                return info.path;
            }
        }
        return null;
    }

    public static List<String> getVolumePaths(Context context) {
        // One entry per cached volume in cache order, with null paths kept.
        initVolumes(context);
        List<String> paths = new ArrayList<>();
        for (VolumeInfo info : volumes) {
            paths.add(info.path);
        }
        return paths;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isMyFilesDocument(Uri uri) {
        return "com.sec.android.app.myfiles.FileProvider".equals(uri.getAuthority());
    }

    // Get real path from different Uri
    @TargetApi(19)
    public static String getPathFromUri(Context context, Uri uri) {
        // A file URI returns its path at once. Otherwise the document authorities are tried in
        // turn, then a plain content lookup. Any exception is logged and gives null, as does any
        // branch that finds no path.
        try {
            String scheme = uri.getScheme();
            if ("file".equalsIgnoreCase(scheme)) { // file://...
                return uri.getPath();
            }
            // The document-contract branches run only on API 19 and later. Older releases handle
            // only content URIs, through the _data column.
            if (Build.VERSION.SDK_INT >= 19) { // Api >= 19
                String selection;
                String[] selectionArgs;
                if (isExternalStorageDocument(uri)) {
                    String ssp = DocumentsContract.getDocumentId(uri);
                    // Tracing "primary:Download/a.txt": selection is "primary", relativePath
                    // starts just past the first colon ("Download/a.txt"), and the result is the
                    // external storage directory plus "/Download/a.txt". An id with no colon makes
                    // substring throw, which the outer catch turns into null.
                    selection = ssp.split(":")[0];
                    String relativePath = ssp.substring(ssp.indexOf(selection) + selection.length() + 1);
                    if ("primary".equalsIgnoreCase(selection)) {
                        return Environment.getExternalStorageDirectory() + "/" + relativePath;
                    }
                    // Any other volume id is looked up in the cache. If it is not found, control
                    // falls through to the final null.
                    String path = getPathById(context, selection);
                    if (!TextUtils.isEmpty(path)) {
                        return path + "/" + relativePath;
                    }
                } else if (DocumentsContract.isDocumentUri(context, uri)) {
                    long id = 0;
                    if (isDownloadsDocument(uri)) {
                        try {
                            String docId = DocumentsContract.getDocumentId(uri);
                            if (!TextUtils.isEmpty(docId)) {
                                // A downloads id is either a path prefixed by "raw:", returned
                                // with the prefix removed (for example
                                // "raw:/storage/emulated/0/Download/a.pdf" gives
                                // "/storage/emulated/0/Download/a.pdf"), or a numeric row id.
                                // Anything else fails parseLong and returns null.
                                if (docId.startsWith("raw:")) {
                                    return docId.replaceFirst("raw:", "");
                                }
                                id = Long.parseLong(docId);
                            } else {
                                return null;
                            }
                        } catch (NumberFormatException n) {
                            return null;
                        }
                        return getDataColumn(context,
                                ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id),
                                null,
                                null);
                    } else if (isMediaDocument(uri)) {
                        // For "image:42", uri2 becomes the external images URI and the query is
                        // "_id=?" with "42". A type other than image, video or audio leaves uri2
                        // null. An id with no colon makes split[1] throw, which the outer catch
                        // handles.
                        String[] split = DocumentsContract.getDocumentId(uri).split(":");
                        selection = split[0];
                        Uri uri2 = null;
                        if ("image".equals(selection)) {
                            uri2 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(selection)) {
                            uri2 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(selection)) {
                            uri2 = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                        selection = "_id=?";
                        selectionArgs = new String[]{split[1]};
                        return getDataColumn(context, uri2, selection, selectionArgs);
                    }
                } else if (isMyFilesDocument(uri)) {
                    String path2 = uri.toString();
                    String subPath;
                    int index;
                    VolumeInfo volume;
                    // The offset 60 is the length of the prefix, leaving "<volumeId>/<rest>". For
                    // example, ".../external/abcd/Music/x" looks up volume "abcd" and returns its
                    // path plus "/Music/x". With no slash after the id, or with an unknown volume,
                    // the result is null.
                    if (path2.startsWith("content://com.sec.android.app.myfiles.FileProvider/external/")) {
                        subPath = path2.substring(60);
                        index = subPath.indexOf("/");
                        if (index > 0) {
                            volume = getVolumeById(context, subPath.substring(0, index));
                            if (volume != null && volume.path != null) {
                                return volume.path + subPath.substring(index);
                            }
                        }
                        return null;
                    } else if (path2.startsWith("content://com.sec.android.app.myfiles.FileProvider/device_storage/")) {
                        // The offset 66 is the length of the prefix. The remainder is joined under
                        // the primary external storage directory and returned only if that file
                        // exists; otherwise control falls through to null.
                        subPath = path2.substring(66);
                        File file = Environment.getExternalStorageDirectory();
                        if (file != null) {
                            path2 = file.getPath() + File.separator + subPath;
                            if (new File(path2).exists()) {
                                return path2;
                            }
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else if ("content".equalsIgnoreCase(scheme)) {
                    return getDataColumn(context, uri, null, null);
                }
            } else if ("content".equalsIgnoreCase(scheme)) {
                return getDataColumn(context, uri, null, null);
            }
        } catch (Throwable e) {
            Logger2.logError(e);
        }
        return null;
    }

    public static StorageVolume getStorageVolume(Context context, String id) {
        // A StorageVolume is present only for entries made by the API 24 loader, so other entries
        // yield null.
        VolumeInfo info = getVolumeById(context, id);
        return info != null ? info.volume : null;
    }

    public static boolean canAccessVolume(Context context) {
        // Does not call initVolumes and reads the cache as it stands, so before the cache is
        // filled it finds no volume and returns false. It uses the first entry that has a
        // StorageVolume, and returns true only if that volume's whole-volume access intent
        // resolves to an activity.
        if (Build.VERSION.SDK_INT >= 29) {
            return false;
        }
        StorageVolume volume = null;
        for (VolumeInfo info : volumes) {
            volume = info.volume;
            if (volume != null) {
                break;
            }
        }
        if (volume != null) {
            Intent intent = volume.createAccessIntent(null);
            if (intent != null) {
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<String> getChildMountPoints(Context context, String mountPoint) {
        // Synthesises directory entries for only three mount points: "/", "/storage" and
        // "/storage/emulated". Any other input gives an empty list. The emulated entries are added
        // only when the primary directory is exactly /storage/emulated/0.
        List<String> paths = new ArrayList();
        if ("/storage/emulated".equals(mountPoint)) {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null && "/storage/emulated/0".equals(dir.getPath())) {
                paths.add(dir.getPath());
            }
        } else if ("/storage".equals(mountPoint)) {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null && "/storage/emulated/0".equals(dir.getPath())) {
                paths.add("/storage/emulated");
            }
            // Tracing "/storage/sdcard1/Android": substring(8) drops "/storage", the leading slash
            // is removed, and cutting at the next slash leaves "sdcard1", which adds
            // "/storage/sdcard1". "emulated" is skipped because it was handled above.
            for (String path : getVolumePaths(context)) {
                if (path.startsWith("/storage")) {
                    String subPath = path.substring(8);
                    if (subPath.startsWith("/")) {
                        subPath = subPath.substring(1);
                    }
                    int index = subPath.indexOf("/");
                    if (index > 0) {
                        subPath = subPath.substring(0, index);
                    }
                    if (!"emulated".equals(subPath)) {
                        paths.add("/storage/" + subPath);
                    }
                }
            }
        } else if ("/".equals(mountPoint)) {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null && "/storage/emulated/0".equals(dir.getPath())) {
                paths.add("/storage");
            }
        }
        return paths;
    }

    public static VolumeInfo getVolumeById(Context context, String id) {
        // Returns the first cached entry whose id equals the argument exactly, or null for an
        // empty or unmatched id.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        initVolumes(context);
        for (VolumeInfo info : volumes) {
            if (id.equals(info.id)) {
                return info;
            }
        }
        return null;
    }

    public static VolumeInfo getVolumeByPath(Context context, String path) {
        // Returns the first cached volume, in cache order, whose path is a string prefix of the
        // given path.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        initVolumes(context);
        for (VolumeInfo info : volumes) {
            if (info.path != null && path.startsWith(info.path)) {
                return info;
            }
        }
        return null;
    }

    public static void initVolumes(Context context) {
        // A loader that returns false passes control to the next source. Below API 24 the
        // StorageVolume list is skipped.
        if (!initialized) {
            volumes.clear();
            if (Build.VERSION.SDK_INT >= 24) {
                if (!loadVolumesApi24(context)) {
                    if (!loadVolumesApi23(context)) {
                        readStorageListXml();
                    }
                }
            } else if (!loadVolumesApi23(context)) {
                readStorageListXml();
            }
        }
        initialized = true;
    }

    public static void readStorageListXml() {
        if (Logger2.enabled) {
            Logger2.debug("Initialize volumes from StorageManager on generic Api");
        }
        // An identifier of 0 means the system has no storage_list XML resource, so nothing is
        // added.
        int id = Resources.getSystem().getIdentifier("storage_list", "xml", "android");
        if (id != 0) {
            XmlResourceParser parser = null;
            try {
                parser = Resources.getSystem().getXml(id);
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if ("storage".equals(parser.getName())) {
                            String path = null;
                            String primary = null;
                            String removable = null;
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String name = parser.getAttributeName(i);
                                if ("mountPoint".equals(name)) {
                                    path = parser.getAttributeValue(i);
                                } else if ("primary".equals(name)) {
                                    primary = parser.getAttributeValue(i);
                                } else if ("removable".equals(name)) {
                                    removable = parser.getAttributeValue(i);
                                }
                            }
                            if (path != null) {
                                String id2 = new File(path).getName().toLowerCase(Locale.ENGLISH);
                                if (Logger2.enabled) {
                                    Logger2.debug("Volume found storage_list.xml, id: " + id2 + " path: " + path + " removable: " + removable + " primary: " + primary);
                                }
                                // A storage entry is kept unless it says removable="false" or
                                // primary="true", so entries missing those attributes are kept.
                                // The id is the lowercased last path segment; for example,
                                // "/mnt/extSdCard" gives "extsdcard". Label and StorageVolume stay
                                // null.
                                if (!("false".equals(removable) || "true".equals(primary))) {
                                    volumes.add(new VolumeInfo(id2, null, path, null));
                                }
                            }
                        }
                    }
                    // A parse exception ends the walk, and the entries added before it stay in the
                    // list.
                    parser.next();
                }
            } catch (Resources.NotFoundException e) {
                Logger2.debug("storage_list.xml resource can not be found.");
            } catch (Exception e2) {
                Logger2.logError("Error when parsing storage_list.xml:", e2);
            } finally {
                if (parser != null) {
                    parser.close();
                }
            }
        } else {
            Logger2.debug("storage_list.xml resource can not be found.");
        }
    }

    public static boolean loadVolumesApi23(Context context) {
        if (Logger2.enabled) {
            Logger2.debug("Initialize volumes from StorageManager on Api 23");
        }
        // Returns false when there is no StorageManager, when the reflective list is null or
        // empty, or when any uncaught failure occurs.
        StorageManager cm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (cm == null) {
            return false;
        }
        try {
            Object obj = cm.getClass().getMethod("getVolumeList", new Class[0]).invoke(cm);
            Object[] volumes = (Object[]) obj;
            if (volumes == null || volumes.length == 0) {
                if (Logger2.enabled) {
                    Logger2.debug("Volume not found 23.");
                }
                return false;
            }
            for (int i = 0; i < volumes.length; i++) {
                Object volume = volumes[i];
                try {
                    // If the volume class lacks isRemovable or isPrimary, that check is skipped
                    // and the volume is kept. Other reflection failures reach the outer catch.
                    boolean isRemovable = ((Boolean) volume.getClass().getMethod("isRemovable", new Class[0]).invoke(volume)).booleanValue();
                    if (!isRemovable) {
                        if (Logger2.enabled) {
                            Logger2.debug("Volume is not removable: " + volume);
                        }
                        continue;
                    }
                } catch (NoSuchMethodException ignored) {
                }
                try {
                    boolean isPrimary = ((Boolean) volume.getClass().getMethod("isPrimary", new Class[0]).invoke(volume)).booleanValue();
                    if (isPrimary) {
                        if (Logger2.enabled) {
                            Logger2.debug("Volume is primary: " + volume);
                        }
                        continue;
                    }
                } catch (NoSuchMethodException ignored) {
                }
                String path = (String) volume.getClass().getMethod("getPath", new Class[0]).invoke(volume);
                // For example, "/storage/sdcard1" gives the id "sdcard1". getUserLabel is tried
                // only on API 21 and later, and a missing method leaves the label null.
                String id = new File(path).getName().toLowerCase(Locale.ENGLISH);
                String label = null;
                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        label = (String) volume.getClass().getMethod("getUserLabel", new Class[0]).invoke(volume);
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (Logger2.enabled) {
                    Logger2.debug("Volume found 23, id: " + id + " label: " + label + " path: " + path);
                }
                StorageVolumes.volumes.add(new VolumeInfo(id, label, path, null));
            }
            // Returns true once the array is non-empty, even if every volume was filtered out, so
            // initVolumes tries no further source.
            return true;
        } catch (Throwable err) {
            Logger2.logError(err);
            return false;
        }
    }

    public static boolean loadVolumesApi24(Context context) {
        if (Logger2.enabled) {
            Logger2.debug("Initialize volumes from StorageManager on Api 24");
        }
        // Applies the same primary and removable filter through the public API. The id is getUuid
        // unchanged, the label is the volume's description, and the path comes from the volume's
        // getPath method by reflection. A non-empty list returns true even if every volume was
        // skipped, which leaves the cache empty with no further source tried.
        StorageManager cm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (cm == null) {
            return false;
        }
        try {
            List<StorageVolume> volumes = cm.getStorageVolumes();
            if (volumes.size() == 0) {
                if (Logger2.enabled) {
                    Logger2.debug("Volume not found 24.");
                }
                return false;
            }
            for (StorageVolume volume : volumes) {
                if (volume.isPrimary() || !volume.isRemovable()) {
                    if (Logger2.enabled) {
                        Logger2.debug("Volume is not removable or is primary: " + volume);
                    }
                } else {
                    String id = volume.getUuid();
                    String label = volume.getDescription(context);
                    String path = (String) volume.getClass().getMethod("getPath", new Class[0]).invoke(volume);
                    if (Logger2.enabled) {
                        Logger2.debug("Volume found 24, id: " + id + " label: " + label + " path: " + path);
                    }
                    StorageVolumes.volumes.add(new VolumeInfo(id, label, path, volume));
                }
            }
            return true;
        } catch (Throwable err) {
            Logger2.logError(err);
            return false;
        }
    }

    public static void addVolumeFiles(Context context, File file, List<File> files) {
        // Fills the list only when it arrived empty, replacing an empty listing with the
        // synthesised child mount points. A non-empty list is left untouched.
        if (files.size() == 0) {
            for (String path : getChildMountPoints(context, file.getPath())) {
                files.add(new File(path));
            }
        }
    }

    /**
     * Immutable cache entry. label and volume are null for entries from the older loaders, and id
     * may be null when getUuid gives none.
     */
    public static class VolumeInfo {
        public final String id;
        public final String label;
        public final String path;
        public final StorageVolume volume;

        public VolumeInfo(String id, String label, String path, StorageVolume volume) {
            this.id = id;
            this.label = label;
            this.path = path;
            this.volume = volume;
        }
    }
}
