/*
 * Reports whether an okhttp Cache already holds an entry for an image URL, without making a
 * request. It turns the URL into the cache key with Cache.key, reads the Cache's DiskLruCache
 * through reflection and looks the key up. A null cache, an empty or unparseable URL, a missing
 * disk cache or any thrown error all yield false.
 */
package unnamed;

import android.text.TextUtils;

import java.lang.reflect.Field;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.internal.cache.DiskLruCache;

public final class ImageCacheChecker {

     @SuppressWarnings("resource")
     public static boolean isCached(Cache loader, String imageUrl) {
        if (loader == null || TextUtils.isEmpty(imageUrl)) {
            return false;
        }
        HttpUrl uri = HttpUrl.parse(imageUrl);
        if (uri == null) {
            return false;
        }

         String key = Cache.key(uri);

         DiskLruCache.Snapshot entry = null;
         try {
             DiskLruCache diskCache = diskCacheOf(loader);
             if (diskCache != null) {
                 entry = diskCache.get(key);
                 return entry != null;
             }
         } catch (Throwable e) {
             if (Logger2.enabled) {
                 Logger2.logError("Error when checking image cache for: " + imageUrl, e);
             }
         } finally {
             // The snapshot is closed even on a hit, since only its presence matters.
             StorageUtils.closeQuietly(entry);
         }
         return false;
    }

    /**
     * The okhttp cache keeps its DiskLruCache in a package-private field.
     */
    private static DiskLruCache diskCacheOf(Cache loader) throws ReflectiveOperationException {
        Field field = Cache.class.getDeclaredField("cache");
        field.setAccessible(true);
        return (DiskLruCache) field.get(loader);
    }


}
