package com.dratavio.questopia.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by key (an image url or an item name). All instances share one map, so a bitmap put by
 * one view is found by the next. Entries are held softly and may vanish when memory runs low; get
 * then returns null and the caller loads the bitmap again.
 */
public class MemoryCache {
	private static Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public Bitmap get(String key) {
		SoftReference<Bitmap> ref = cache.get(key);
		if (ref == null) {
			return null;
		}
		return ref.get();
	}

	public void put(String key, Bitmap bitmap) {
		cache.put(key, new SoftReference<Bitmap>(bitmap));
	}

}
