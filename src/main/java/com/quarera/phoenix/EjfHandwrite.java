/*
 * Holds a 192x64 handwriting image as an Ejf entry. Base64 text is unpacked at one bit per pixel
 * into a bitmap, and encodeBase64 packs it back the same way for the XML body sent while the entry
 * is unstored. Because the Bitmap field is transient, Java serialization goes through writeObject
 * and readObject, which carry the image as PNG bytes in mBitmapArray.
 */
package com.quarera.phoenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.net.util.Base64;

public class EjfHandwrite extends Ejf {
	private static final long serialVersionUID = 1866406125989463725L;
	
	private static final int BITMAP_WIDTH = 192;
	private static final int BITMAP_HEIGHT = 64;

	private transient Bitmap mBitmap;
	private byte[] mBitmapArray;
	
	public EjfHandwrite()
	{
		
	}
	
	public EjfHandwrite(Bitmap bitmap)
	{
		setBitmap(bitmap);
	}
	
	public void setBitmap(String strBase64)
	{
		byte[] buf = Base64.decodeBase64(strBase64);
		mBitmap = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.ARGB_4444);

		for (int y=0; y<BITMAP_HEIGHT; ++y) {
			for (int x=0; x<BITMAP_WIDTH; ++x) {
				// Bits run most significant first within 24-byte rows: x=10 lies in byte 1 of its
				// row and tests mask 0x80>>2 = 0x20; a set bit becomes white and a clear bit
				// transparent, so the input must hold at least 24*64 = 1536 bytes.
				byte b = (byte)(0x80 >> (x % 8));
				int color = (buf[y*(BITMAP_WIDTH/8) + x/8] & b) == 0 ? Color.TRANSPARENT : Color.WHITE;
				mBitmap.setPixel(x, y, color);
			}
		}
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
		if (bitmap != null) {
			if (bitmap.getWidth() != BITMAP_WIDTH || bitmap.getHeight() != BITMAP_HEIGHT) {
				// Other sizes are scaled without filtering so the bit packing in encodeBase64
				// always sees exactly 192x64 pixels.
				mBitmap = Bitmap.createScaledBitmap(bitmap, BITMAP_WIDTH, BITMAP_HEIGHT, false);
			}
		}
	}
	
	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	private String encodeBase64()
	{
		String s;
		
		if (mBitmap == null) {
			s = "";
		} else {
			byte[] buf = new byte[(BITMAP_WIDTH/8) * BITMAP_HEIGHT];
			for (int y = 0; y < BITMAP_HEIGHT; ++y) {
				for (int x = 0; x < BITMAP_WIDTH; ++x) {
					// Any non-transparent pixel, whatever its colour, sets its bit.
					if (mBitmap.getPixel(x, y) != Color.TRANSPARENT)
					{
						int b = 0x80 >> (x % 8);
						buf[y * (BITMAP_WIDTH/8) + (x/8)] |= b;
					}
				}
			}
			byte[] b64 = Base64.encodeBase64(buf);
			s = new String(b64);
		}
		return s;
	}
	
	@Override
	public String toXml() {
		String s;
		
		if (mBitmap == null) {
			s = "";
		} else if (isDeleted() && !isStored()) {
			s = "";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("<handwrite id=\"%d\"", getId()));
			if (isDeleted()) {
				sb.append(" delete=\"true\"");
			}
			// Once stored, only the id and delete flag are sent; the image body is sent only for
			// an unstored entry.
			if (isStored()) {
				sb.append("/>\n");
			} else {
				sb.append(">");
				sb.append(encodeBase64());
				sb.append("</handwrite>\n");
			}
			s = sb.toString();
		}
		return s;
	}

	@Override
	public String getTitle(Context context) {
		return "";
	}

	@Override
	public String getSubtitle(Context context) {
		return "";
	}
	
	@Override
	public Ejf duplicate()
	{
		Ejf ejf = null;
		// A deleted entry duplicates to null.
		if (!isDeleted()) {
			Bitmap b = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			ejf = new EjfHandwrite(b);
		}
		return ejf;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException
	{
        ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
        // PNG is lossless, and mBitmapArray must be filled before defaultWriteObject so the bytes
        // are written with the other fields.
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos); 
        mBitmapArray = bos.toByteArray();

        oos.defaultWriteObject(); 
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		// Rebuilds the transient bitmap from the PNG bytes, then drops the array so only the
		// bitmap stays in memory.
		mBitmap = BitmapFactory.decodeByteArray(mBitmapArray, 0, mBitmapArray.length);
		mBitmapArray = null;
	}
}
