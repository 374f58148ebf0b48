/*
 * Slides the outgoing screen snapshot off one side while the incoming screen enters from the
 * other, with the direction chosen per switch. switchScreen allocates a fresh RGB_565 bitmap at
 * the actual size and records the direction before calling super.switchScreen. onAnimationInit
 * loads the target screen and renders it into that bitmap, onAnimationDraw places both snapshots
 * by progress, and onAnimationDone draws the target at rest and frees the bitmap, so the bitmap
 * must exist before the init hook runs.
 */
package com.brarezo.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class ScreenSwitcherSlide extends ScreenSwitcher {
	public static final int SLIDE_RIGHT = 0;
	public static final int SLIDE_LEFT = 1;
	private int mTransitionType;
	private Bitmap mStaticScreenNext;

	public ScreenSwitcherSlide(Context context) throws Exception {
		this(context, null);
	}

	public ScreenSwitcherSlide(Context context, AttributeSet attrs) throws Exception {
		this(context, attrs, 0);
	}

	public ScreenSwitcherSlide(Context context, AttributeSet attrs, int defStyle) throws Exception {
		super(context, attrs, 0);
	}	
	
	@Override
	public void release() {
		super.release();
		if(mStaticScreenNext != null)
			mStaticScreenNext.recycle();
	}

	public void switchScreen(int screenIdx) {
		switchScreen(screenIdx, SLIDE_LEFT);
	}

	public void switchScreen(int screenIdx, int transitionType) {
		if(mStaticScreenNext != null)
			mStaticScreenNext.recycle();
		mStaticScreenNext = Bitmap.createBitmap(getActualWidth(), getActualHeight(),
				Bitmap.Config.RGB_565);		
		mTransitionType = transitionType;

		super.switchScreen(screenIdx);
	}

	@Override
	protected void onAnimationInit() {
		Canvas cv = new Canvas(mStaticScreenNext);
		mScreens[mTransitionToScreen].load();
		mScreens[mTransitionToScreen].doDraw(cv);
	}

	@Override
	protected void onAnimationDraw(Canvas cv, float animProgress) {
		// Offsets are fractions of bitmap width: SLIDE_LEFT at progress 0.25 with width 768 puts
		// the old screen at x -192 and the new one at 576, SLIDE_RIGHT puts them at 192 and -576,
		// and any other type draws both at 0 with the new screen on top.
		float offsetLeft, offsetRight;
		switch (mTransitionType) {
		case SLIDE_RIGHT:
			offsetLeft = animProgress;
			offsetRight = offsetLeft - 1;
			break;
		case SLIDE_LEFT:
			offsetLeft = -animProgress;
			offsetRight = offsetLeft + 1;
			break;
		default:
			offsetLeft = offsetRight = 0;
		}
		cv.drawBitmap(mStaticScreen, offsetLeft * mStaticScreen.getWidth(), 0, null);
		cv.drawBitmap(mStaticScreenNext, offsetRight * mStaticScreenNext.getWidth(), 0, null);
	}

	@Override
	protected void onAnimationDone(Canvas cv) {
		cv.drawBitmap(mStaticScreenNext, 0, 0, mPaint);
		if (mStaticScreenNext != null) {
			mStaticScreenNext.recycle();
			mStaticScreenNext = null;
		}		
	}
}
