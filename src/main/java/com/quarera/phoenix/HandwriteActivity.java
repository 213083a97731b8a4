/*
 * Captures handwritten strokes drawn with a finger on an in-memory bitmap and passes the result to
 * the current Ejf argument from Track. onCreate builds the bitmap, a Canvas over it and the
 * ImageView that shows it. onTouch and drawLine then paint line segments, with mStartPt carrying
 * the last point from one event to the next. onClickOk wraps the bitmap in an EjfHandwrite and
 * recolours a bitmap taken from it. The OK, cancel and back paths each detach the bitmap from the
 * view before the activity closes.
 */
package com.quarera.phoenix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class HandwriteActivity extends Activity
implements View.OnTouchListener {
	private static final int BG_COLOR = Color.WHITE;
	private static final int FG_COLOR = Color.BLACK;
	
	private ImageView mImageView;
	private Bitmap mBmp;
	private Canvas mCanvas;
	private Paint mPaint = new Paint();
	private PointF mStartPt = new PointF();
	private PointF mEndPt = new PointF();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A recreated instance closes at once instead of rebuilding, so its bitmap, canvas and
		// view fields stay null on that path.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.handwrite);
			
			mPaint.setColor(FG_COLOR);
			mPaint.setStrokeWidth(8.0f);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			// The pad is 90% of the display width and one third as high; a 1080-pixel display
			// gives 972 by 324.
			int w = wm.getDefaultDisplay().getWidth() * 90 / 100;
			int h = w / 3;
			
			mImageView = (ImageView)findViewById(R.id.image);
			mImageView.setLayoutParams(new LinearLayout.LayoutParams(w, h));
			
			// The bitmap is the same size as the view's layout, so touch coordinates can be used
			// directly as bitmap coordinates.
			mBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			mImageView.setImageBitmap(mBmp);
			mImageView.setOnTouchListener(this);
			
			mCanvas = new Canvas(mBmp);
			// A new bitmap starts transparent, so it is filled with the background before any
			// stroke is drawn.
			mCanvas.drawColor(BG_COLOR);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// ACTION_DOWN has no break and falls through to drawLine. Its start point lies one
			// pixel up and left of the touch, so even a single tap draws a short segment that
			// shows as a dot.
			mStartPt.set(event.getX() - 1.0f, event.getY() - 1.0f);
			
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			drawLine(event);
			break;
		}
		
		return true;
	}
	
	private void drawLine(MotionEvent event) {
		mEndPt.set(event.getX(), event.getY());
		mCanvas.drawLine(mStartPt.x, mStartPt.y, mEndPt.x, mEndPt.y, mPaint);
		// The end point becomes the next start, so consecutive MOVE events join into one
		// continuous stroke.
		mStartPt.set(mEndPt);
		// The bitmap changed behind the view, so the view must be redrawn to show it.
		mImageView.invalidate();
	}
	
	public void onClickClear(View view) {
		// Repainting the whole canvas with the background erases every stroke.
		mCanvas.drawColor(BG_COLOR);
		mImageView.invalidate();
	}
	
	public void onClickOk(View view) {
		EjfHandwrite ejf = new EjfHandwrite(mBmp);
		Bitmap bmp = ejf.getBitmap();
		
		// Strokes become white, everything else transparent
		for (int y = 0; y < bmp.getHeight(); ++y) {
			for (int x = 0; x < bmp.getWidth(); ++x) {
				// Only pixels exactly equal to opaque black count as stroke; any other value
				// becomes transparent.
				int color = (bmp.getPixel(x, y) == FG_COLOR) ? BG_COLOR : Color.TRANSPARENT;
				bmp.setPixel(x, y, color);
			}
		}
		
		Ejf arg = Track.getInstance().getArgument();
		
		// An EjfPlu receives the new EjfHandwrite as a child; an existing EjfHandwrite instead
		// takes the recoloured bitmap.
		if (arg instanceof EjfPlu) {
			((EjfPlu)arg).addChild(ejf);
		} else if (arg instanceof EjfHandwrite) {
			((EjfHandwrite)arg).setBitmap(bmp);
		}
		
		mImageView.setImageDrawable(null);
		finish();
	}
	
	public void onClickCancel(View view) {
		mImageView.setImageDrawable(null);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		mImageView.setImageDrawable(null);
		super.onBackPressed();
	}
}
