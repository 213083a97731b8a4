/*
 * Loads an image file off the UI thread, shrinks it to a 120 by 90 thumbnail cached in ImageCache
 * under the file name, and shows it in an ImageView. The constructor blanks the view, tags it with
 * the file name and starts the task immediately. onPostExecute sets the result only if the view
 * still carries that tag, so a view since reused for another file keeps its newer image.
 */
package com.quarera.phoenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
	private Context mContext;
	private ImageView mImageView;
	private File mFile;
	private String mTag;
	
	public ImageLoadTask(Context context, ImageView imageView, File file) {
		mContext = context;
		mImageView = imageView;
		mFile = file;
		mTag = file.getName();
		mImageView.setImageBitmap(null);
		imageView.setTag(mTag);
		execute();
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		// Loads sharing one Context run one at a time, so a second load of the same file finds the
		// first one's cached thumbnail instead of decoding again.
		synchronized (mContext) {
			Bitmap bitmap = ImageCache.getImage(mTag);
			
			if (bitmap == null) {
				// The do-while(false) lets each failure break straight to the null check with
				// bitmap still null.
				do {
					if (! mFile.exists()) {
						break;
					}
					
					FileInputStream fis;
					
					try {
						fis = new FileInputStream(mFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						break;
					}
					
					try {
						bitmap = BitmapFactory.decodeStream(fis);
						fis.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						break;
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
					
				} while (false);
				
				if (bitmap != null) {
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					
					// Cache a 120x90 thumbnail
					Matrix matrix = new Matrix();
					// Each axis scales on its own, so the aspect ratio is not kept; a 640 by 480
					// image scales by 0.1875 on both axes.
					matrix.postScale(120.0f / w, 90.0f / h);
					
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
					
					ImageCache.setImage(mTag, resizedBitmap);
					bitmap = resizedBitmap;
				}
			}
			
			// Every load returns the cached thumbnail.
			return bitmap;
		}
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		if (mTag.equals(mImageView.getTag())) {
			mImageView.setImageBitmap(result);
		}
	}
}
