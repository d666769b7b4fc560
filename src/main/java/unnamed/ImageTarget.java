/*
 * Callbacks for one image load: started with a cached drawable, failed with its exception, or
 * bitmap ready with its source.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ImageTarget
{
	void onLoadStarted(Drawable cached);

	void onLoadFailed(Exception exception, Drawable cached);

	void onResourceReady(Bitmap result, com.squareup.picasso.Picasso.LoadedFrom loadedFrom);
}
