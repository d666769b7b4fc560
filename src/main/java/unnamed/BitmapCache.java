package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.squareup.picasso.Cache;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores bitmaps by string key, with a current size and a maximum size.
 * It is the memory cache of the image loader, counted in bytes: a seventh of the app's memory class.
 */
public class BitmapCache implements Cache
{
	private final LruCache<String, Bitmap> cache;

	public BitmapCache(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am == null ? 16 : am.getMemoryClass();
		cache = new LruCache<String, Bitmap>(1024 * 1024 * memoryClass / 7) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getAllocationByteCount();
			}
		};
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public int size() {
		return cache.size();
	}

	public int maxSize() {
		return cache.maxSize();
	}

	@Override
	public void set(String key, Bitmap bitmap) {
		put(key, bitmap);
	}

	@Override
	public void clear() {
		cache.evictAll();
	}

	/**
	 * Drops the entry of key and every entry whose key is key followed by a newline and the request
	 * options, the way the loader writes its keys.
	 */
	public void remove(String key) {
		clearKeyUri(key);
	}

	@Override
	public void clearKeyUri(String keyPrefix) {
		List<String> keys = new ArrayList<>(cache.snapshot().keySet());
		for (String key : keys) {
			if (key.equals(keyPrefix) || key.startsWith(keyPrefix + '\n')) {
				cache.remove(key);
			}
		}
	}
}
