// Stand-in for an image fetcher's internal bitmap callback (no served library exposes it); members its callers use.
package unnamed;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
}
