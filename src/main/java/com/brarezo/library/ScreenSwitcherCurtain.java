package com.brarezo.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

/**
 * Curtains slide in over a snapshot of the old screen during the first half of the transition and
 * out over a snapshot of the new screen during the second half.
 */
public class ScreenSwitcherCurtain extends ScreenSwitcher
{
	/**
	 * The left transition image drawn on top of the screen during a transition
	 */
	private Bitmap mTransitionImageLeft;

	/**
	 * The right transition image drawn on top of the screen during a transition
	 */
	private Bitmap mTransitionImageRight;

	/**
	 * The resource id of the image used for the left half of the transition
	 * curtains (i.e. the left curtain)
	 */
	public int mTransLeftResId = -1;

	/**
	 * The resource id of the image used for the right half of the transition
	 * curtains (i.e. the right curtain)
	 */
	public int mTransRightResId = -1;

	/**
	 * Constructor
	 */
	public ScreenSwitcherCurtain(Context context, AttributeSet attrs, int defStyle) throws Exception
	{
		super(context, attrs, 0);
		mTransLeftResId = -1;
		mTransRightResId = -1;
	}

	public ScreenSwitcherCurtain(Context context) throws Exception
	{
		this(context, null, 0);
	}

	public ScreenSwitcherCurtain(Context context, AttributeSet attrs) throws Exception
	{
		this(context, attrs, 0);
	}

	public void setTransitionImages(int resIdLeft, int resIdRight)
	{
		mTransLeftResId = resIdLeft;
		mTransRightResId = resIdRight;
	}

	@Override
	protected void initScale()
	{
		// Curtains are reloaded only on the first call after a surface change.
		if (mHasBeenInitialized)
			return;

		super.initScale();

		if (mTransitionImageLeft != null)
			mTransitionImageLeft.recycle();
		int cvHeight = getActualHeight();
		// Decoded without the subsampling options, then scaled to the canvas height keeping aspect
		// ratio: 400x1000 on a 1280-high canvas becomes 512x1280. A curtain whose id is unset
		// (-1) is not loaded, as it is not drawn.
		if (mTransLeftResId >= 0)
		{
			mTransitionImageLeft = BitmapFactory.decodeResource(getResources(), mTransLeftResId);
			int width = mTransitionImageLeft.getWidth();
			int height = mTransitionImageLeft.getHeight();
			float scale = ((float) cvHeight) / (float) height;
			Bitmap old = mTransitionImageLeft;
			mTransitionImageLeft = Bitmap.createScaledBitmap(old, (int) (width * scale), cvHeight, true);
			// createScaledBitmap hands back the decoded bitmap itself when it has the size already.
			if (old != mTransitionImageLeft)
				old.recycle();
			mTransitionImageLeft.prepareToDraw();
		}

		if (mTransitionImageRight != null)
			mTransitionImageRight.recycle();
		if (mTransRightResId >= 0)
		{
			mTransitionImageRight = BitmapFactory.decodeResource(getResources(), mTransRightResId);
			int width = mTransitionImageRight.getWidth();
			int height = mTransitionImageRight.getHeight();
			float scale = ((float) cvHeight) / (float) height;
			Bitmap old = mTransitionImageRight;
			mTransitionImageRight = Bitmap.createScaledBitmap(old, (int) (width * scale), cvHeight,
					true);
			if (old != mTransitionImageRight)
				old.recycle();
			mTransitionImageRight.prepareToDraw();
		}
	}

	public void release()
	{
		super.release();
		if (mTransitionImageLeft != null)
			mTransitionImageLeft.recycle();
		if (mTransitionImageRight != null)
			mTransitionImageRight.recycle();
	}

	protected void onAnimationInit()
	{
	}

	protected void onAnimationDraw(Canvas canvas, float progress)
	{
		float xlt, xrt;

		if (progress < 0.5f)
		{
			// Offsets are in curtain widths: left goes from -1 to 0, right from 0 to -1.
			xlt = progress * 2 - 1;
			xrt = -progress * 2;
			canvas.drawBitmap(mStaticScreen, 0, 0, mPaint);
		}
		else
		{
			// Back the way they came: left goes from 0 to -1, right from -1 to 0, both off screen
			// at 1.
			xlt = 1 - progress * 2;
			xrt = progress * 2 - 2;
			// The new screen is drawn once, on the first frame past the midpoint; its drawing time
			// is added to mTransitionTime so it does not advance progress.
			if (mTransitionToScreen != -1)
			{
				mCurrentScreen = mTransitionToScreen;
				long compensate = AnimationUtils.currentAnimationTimeMillis();
				Canvas cv = new Canvas(mStaticScreen);
				mScreens[mTransitionToScreen].doDraw(cv);
				mTransitionTime += AnimationUtils.currentAnimationTimeMillis()
						- compensate;
				mTransitionToScreen = -1;
			}

			canvas.drawBitmap(mStaticScreen, 0, 0, mPaint);
		}

		if (mTransRightResId >= 0)
		{
			canvas.drawBitmap(mTransitionImageRight, getActualWidth()
					+ (int) (mTransitionImageRight.getWidth() * xrt), 0, mPaint);
		}

		if (mTransLeftResId >= 0)
		{
			canvas.drawBitmap(mTransitionImageLeft, (int) (mTransitionImageLeft.getWidth() * xlt), 0,
					mPaint);
		}
	}

	protected void onAnimationDone(Canvas canvas)
	{
		canvas.drawBitmap(mStaticScreen, 0, 0, mPaint);
	}

}
