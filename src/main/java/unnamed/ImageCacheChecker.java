package unnamed;

import android.text.TextUtils;

public final class ImageCacheChecker {

     @SuppressWarnings("resource")
     public static boolean isCached(ImageStore loader, String imageUrl) {
        if (loader == null || TextUtils.isEmpty(imageUrl)) {
            return false;
        }
        ParsedUri uri = ParsedUri.parse(imageUrl);
        if (uri == null) {
            return false;
        }

         String key = ImageStore.keyFor(uri);

         DiskCache.DiskCacheEntry entry = null;
         try {
             if (loader.diskCache != null) {
                 entry = loader.diskCache.get(key);
                 return entry != null;
             }
         } catch (Throwable e) {
             if (Logger2.debug) {
                 Logger2.log("Error when checking image cache for: " + imageUrl, e);
             }
         } finally {
             // Runs even after a true result. The answer is already decided before the entry is
             // closed.
             StorageUtils.closeQuietly(entry);
         }
         return false;
    }


}
