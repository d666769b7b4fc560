// Stand-in for an image fetcher internal whose static helper receives fetched bitmaps (no served library exposes it);
// members its callers use.
package unnamed;

import android.graphics.Bitmap;

public class ImageFetcher {
    public Bitmap bitmap;
    public int state;

    /** Records the fetched bitmap and the state it arrived with on the owning fetcher. */
    public static void deliverBitmap(ImageFetcher owner, Bitmap bitmap, int state) {
        owner.bitmap = bitmap;
        owner.state = state;
    }
}
