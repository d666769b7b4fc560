package unnamed;

import android.graphics.Bitmap;

/**
 * Stores bitmaps by string key, with a current size and a maximum size.
 */
public interface BitmapCache
{
	void put(String key, Bitmap bitmap);

	Bitmap get(String key);

	int size();

	int maxSize();
}
