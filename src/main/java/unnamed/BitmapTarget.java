/*
 * Bitmap callback that passes each ready bitmap to its owning ImageFetcher through the static
 * deliverBitmap call, always with the constant 3.
 */
package unnamed;

import android.graphics.Bitmap;

public final class BitmapTarget implements BitmapCallback {
  public final ImageFetcher owner;

  public BitmapTarget(ImageFetcher owner) {
    this.owner = owner;
  }

  @Override
  public final void onBitmapReady(Bitmap bitmap) {
    ImageFetcher.deliverBitmap(this.owner, bitmap, 3);
  }
}
