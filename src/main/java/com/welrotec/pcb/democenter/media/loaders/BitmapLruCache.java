/*
 * Process-wide LRU cache of thumbnails keyed by string, sized in bytes rather than entry count.
 */
package com.welrotec.pcb.democenter.media.loaders;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

public class BitmapLruCache extends LruCache<String, Bitmap> {

	private static BitmapLruCache instance;

	public static synchronized  BitmapLruCache getInstance(Context context) {
		if (instance == null) {

			// For a 64 MB memory class the limit is 64 * 1024 * 1024 / 8 = 8,388,608 bytes. It is
			// fixed when the first caller creates the instance.
			int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

			// Use 1/8th of the available memory for this memory cache.
			final int cacheSize = (1024 * 1024 * memClass) / 8;

			instance = new BitmapLruCache(cacheSize);
		}

		Log.d("BitmapCache", String.format("Max cache size = %d. Current size = %d. current item number = %d", instance.maxSize(), instance.size(), instance.snapshot().size()));
		return instance;
	}


	private BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Weighs each entry by its pixel bytes; for example, a 100x100 ARGB_8888 bitmap has 400
		// bytes per row, giving 40,000.
		return value.getRowBytes() * value.getHeight();
	}

	public synchronized void addNewEntry(String key, Bitmap value) {
		// Keeps the first bitmap stored for a key instead of replacing it; the get call also
		// refreshes the entry's recency.
		if (get(key) == null) {
			put(key, value);
		}
	}
}
