/*
 * Lets the user draw a signature with a finger onto an offscreen bitmap, which onDraw copies to
 * the screen. surfaceChanged creates that bitmap at the surface size, fills it light gray and
 * scales any earlier drawing into it. Touch events then draw line segments from the last point to
 * each new one. The public isDirty and isEmpty flags record whether the content changed and
 * whether anything was drawn, and setBitmap and clearSurface update them too.
 */
package com.draterio.fndmob.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SignatureArea extends SurfaceView implements SurfaceHolder.Callback {

	private float lastPointX;
	private float lastPointY;
	private Bitmap signatureBitmap = null;
	private Paint backgroundPaint;
	private Paint strokePaint;
	public boolean isDirty = false;
	public boolean isEmpty = true;

	public SignatureArea(Context context, AttributeSet attrs) {
		super(context, attrs);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		setFocusable(true);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.LTGRAY);

		strokePaint = new Paint();
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(6f);

		// SurfaceView skips onDraw by default; without this call the bitmap would never be shown.
		setWillNotDraw(false);
	}

	public SignatureArea(Context context) {
		this(context, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down only records the start point and sets the flags; until a bitmap exists, later moves
		// draw nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastPointX = event.getX();
			lastPointY = event.getY();
			isDirty = true;
			isEmpty = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && signatureBitmap != null) {
			Canvas c = new Canvas(signatureBitmap);
			c.drawLine(lastPointX, lastPointY, event.getX(), event.getY(), strokePaint);

			lastPointX = event.getX();
			lastPointY = event.getY();

			postInvalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP && signatureBitmap != null) {
			Canvas c = new Canvas(signatureBitmap);
			c.drawLine(lastPointX, lastPointY, event.getX(), event.getY(), strokePaint);
			postInvalidate();
		}
		// Returning true for every event keeps the move and up events of the gesture coming.
		return true;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	@Override
	public boolean isDirty() {
		return isDirty;
	}

	public void setIsDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Bitmap oldSignatureBitmap = null;
		if (signatureBitmap != null) {
			// we already have a bitmap, scale it to the new size
			oldSignatureBitmap = signatureBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		signatureBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(signatureBitmap);
		c.drawRect(0, 0, width, height, backgroundPaint);

		if (oldSignatureBitmap != null) {
			// Example: resizing from 400x200 to 800x400 stretches the old drawing by 2 on both
			// axes, without keeping its aspect ratio.
			oldSignatureBitmap = Bitmap.createScaledBitmap(oldSignatureBitmap, width, height, false);
			c.drawBitmap(oldSignatureBitmap, c.getMatrix(), strokePaint);
		}
		invalidate();

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	public void clearSurface() {
		SurfaceHolder mSurfaceHolder = getHolder();

		// If no bitmap exists yet, the resulting exception is logged and both flags stay
		// unchanged.
		try {
			new Canvas(signatureBitmap);
			synchronized (mSurfaceHolder) {
				Canvas c = new Canvas(signatureBitmap);
				c.drawRect(0, 0, signatureBitmap.getWidth(), signatureBitmap.getHeight(), backgroundPaint);
				this.postInvalidate();
			}

			isEmpty = true;
			isDirty = true;
		} catch (Exception e) {
			Log.e(SignatureArea.class.getSimpleName(), e.getMessage(), e);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (signatureBitmap != null) {
			canvas.drawBitmap(signatureBitmap, 0, 0, null);
		}
		super.onDraw(canvas);
	}

	public Bitmap getBitmap() {
		return signatureBitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.signatureBitmap = bitmap;
		// A null bitmap counts as empty; every call marks the area dirty.
		this.isEmpty = (signatureBitmap == null);
		this.isDirty = true;
	}

}
