/*
 * Stand-in for the printer maker's SDK, which cannot be had: packs grey levels into the 1-bit rows
 * that raster and graphic commands take.
 */
package com.norvazo.jpos.image;

/**
 * Packs img[x][y] grey levels into rows of bytes, most significant bit leftmost, a bit set for a
 * pixel darker than the threshold. The size of the last image packed is kept for the command's
 * xL, xH, yL and yH.
 */
public class MobileImageConverter {
	private int byteWidth;
	private int height;

	public byte[] convertBitImage(int[][] img, int threshold) {
		int width = img.length;
		height = width == 0 ? 0 : img[0].length;
		byteWidth = getByteWidth(width);
		byte[] data = new byte[byteWidth * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (img[x][y] < threshold)
					data[y * byteWidth + x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return data;
	}

	public int getByteWidth(int width) {
		return (width + 7) / 8;
	}

	public int getxL() {
		return byteWidth & 0xFF;
	}

	public int getxH() {
		return (byteWidth >> 8) & 0xFF;
	}

	public int getyL() {
		return height & 0xFF;
	}

	public int getyH() {
		return (height >> 8) & 0xFF;
	}
}
