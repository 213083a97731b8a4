/*
 * Keeps bitmaps in one process-wide static map keyed by a name string, so entries outlive any
 * activity until clear is called; unknown names return null.
 */
package com.quarera.phoenix;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class ImageCache {
	private static Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	
	public static Bitmap getImage(String fname) {
		if (cache.containsKey(fname)) {
			return cache.get(fname);
		}
		return null;
	}
	
	public static void setImage(String fname, Bitmap bitmap) {
		cache.put(fname, bitmap);
	}
	
	public static void clear() {
		cache.clear();
	}
}
