/*
 * Stand-in for the printer maker's SDK, which cannot be had: loads an image file for printing.
 */
package com.norvazo.jpos.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * Loads an image file as grey levels, img[x][y] from 0 (black) to 255 (white), so img.length is
 * the width and img[0].length the height.
 */
public class ImageLoader {
	private static final int THRESHOLD = 128;

	/**
	 * Returns null when the file cannot be read as an image. Transparent pixels count as white.
	 */
	public int[][] imageLoad(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null)
			return null;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[][] img = new int[w][h];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int c = bitmap.getPixel(x, y);
				int a = Color.alpha(c);
				int grey = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
				img[x][y] = (grey * a + 255 * (255 - a)) / 255;
			}
		}
		bitmap.recycle();
		return img;
	}

	/**
	 * The grey level below which a pixel prints black.
	 */
	public int getThresHoldValue() {
		return THRESHOLD;
	}
}
