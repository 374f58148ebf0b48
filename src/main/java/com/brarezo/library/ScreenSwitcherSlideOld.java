/*
 * Shows one Screen at a time on a SurfaceView and, on a switch, plays a one-second horizontal
 * slide between snapshots of the outgoing and incoming screens. surfaceChanged replaces the render
 * thread and clears the initialized flag, so the new thread first runs initScale to fit a 768x1024
 * design into the view and init every screen. After that the thread loops, drawing either the live
 * current screen or a slide frame. switchScreen, called from another thread, allocates both
 * snapshots and sets the flags the render thread consumes on its next frame. Touches reach the
 * current screen only when it is idle and initialized.
 */
package com.brarezo.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

public class ScreenSwitcherSlideOld extends SurfaceView implements
		SurfaceHolder.Callback {
	public static final int SLIDE_RIGHT = 0;
	public static final int SLIDE_LEFT = 1;

	/**
	 * Index into mScreens of the slide target; stays -1 until the first switchScreen.
	 */
	private int mTransitionToScreen = -1;
	private boolean mInitialize = false;

	public Screen[] mScreens;
	private int mCurrentScreen;
	protected static final int VWIDTH = 768;
	protected static final int VHEIGHT = 1024;
	private boolean mHasBeenInitialized;

	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final SurfaceHolder mHolder;

	// screen switcher variables
	private int mTransitionType;
	private long mTransitionTime;
	public static final long TRANSITION_ANIM_DURATION = 1000L;
	/**
	 * Written by switchScreen and cleared by the render thread, and read by onTouchEvent; volatile
	 * so each thread sees the other's change.
	 */
	private volatile boolean mIsAnimating;
	private Bitmap mStaticScreen;
	private Bitmap mStaticScreenNext;

	// actual rendering
	private SurfaceThread mThread;

	private int mWidth;
	private int mHeight;
	private float mScale;
	private int mDeltaX;
	private int mDeltaY;
	public int mIntroMusic;

	private class SurfaceThread extends Thread {
		private volatile boolean mRun = false;

		public void setRunning(boolean run) {
			mRun = run;
		}

		@Override
		public void run() {
			Canvas c;
			// Runs once at the start of each render thread, but only computes when surfaceChanged
			// has just reset mHasBeenInitialized.
			initScale();
			while (mRun) {
				c = null;
				try {
					// lockCanvas returns null while the surface is unavailable; that frame is
					// skipped and the loop tries again.
					c = mHolder.lockCanvas(null);
					if (c != null)
						doDraw(c);
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						mHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		private void doDraw(Canvas c) {
			if (mIsAnimating) {
				// First animated frame: snapshot the current screen, swap loaded resources over to
				// the target, snapshot the target, then stamp the start time after this work so
				// loading does not eat into the one-second slide.
				if (mInitialize) {
					Canvas cv = new Canvas(mStaticScreen);
					mScreens[mCurrentScreen].doDraw(cv);
					mScreens[mCurrentScreen].unload();
					mScreens[mTransitionToScreen].load();

					cv = new Canvas(mStaticScreenNext);
					mScreens[mTransitionToScreen].load();
					mScreens[mTransitionToScreen].doDraw(cv);
					mTransitionTime = AnimationUtils
							.currentAnimationTimeMillis();
					mInitialize = false;
				}

				float animationTime = AnimationUtils
						.currentAnimationTimeMillis() - mTransitionTime;

				// Progress is elapsed time over 1000 ms; for example 250 ms gives 0.25, and
				// SLIDE_RIGHT on 768-wide snapshots then draws the old screen at x 192 and the new
				// one at -576.
				if (animationTime < TRANSITION_ANIM_DURATION) {
					float offsetLeft, offsetRight;

					switch (mTransitionType) {
					case SLIDE_RIGHT:
						offsetLeft = animationTime
								/ TRANSITION_ANIM_DURATION;
						offsetRight = offsetLeft - 1;
						break;
					case SLIDE_LEFT:
						offsetLeft = -animationTime
								/ TRANSITION_ANIM_DURATION;
						offsetRight = offsetLeft + 1;
						break;
					default:
						offsetLeft = offsetRight = 0;
					}
					c.drawBitmap(mStaticScreen,
							offsetLeft * mStaticScreen.getWidth(), 0, null);
					c.drawBitmap(mStaticScreenNext, offsetRight
							* mStaticScreenNext.getWidth(), 0, null);
				} else {
					// Once the duration has passed, the target becomes current and both snapshots
					// are freed before the flag clears; later frames draw the live screen directly.
					mCurrentScreen = mTransitionToScreen;
					c.drawBitmap(mStaticScreenNext, 0, 0, mPaint);
					if (mStaticScreen != null) {
						mStaticScreen.recycle();
						mStaticScreen = null;
					}
					if (mStaticScreenNext != null) {
						mStaticScreenNext.recycle();
						mStaticScreenNext = null;
					}
					mIsAnimating = false;
				}
			} else {
				mScreens[mCurrentScreen].doDraw(c);
			}
		}

	}

	public ScreenSwitcherSlideOld(Context context) throws Exception {
		this(context, null);
	}

	public ScreenSwitcherSlideOld(Context context, AttributeSet attrs)
			throws Exception {
		this(context, attrs, 0);
	}

	public ScreenSwitcherSlideOld(Context context, AttributeSet attrs,
			int defStyle) throws Exception {
		super(context, attrs, 0);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mIntroMusic = -1;
	}

	public int getActualWidth() {
		return mWidth;
	}

	public int getActualHeight() {
		return mHeight;
	}

	public float getScale() {
		return mScale;
	}

	public int getDeltaX() {
		return mDeltaX;
	}

	public int getDeltaY() {
		return mDeltaY;
	}

	private void initScale() {
		if (!mHasBeenInitialized) {
			// Width takes the shorter side and height the longer, so landscape and portrait give
			// the same values; for example 1920x1080 gives 1080x1920, scale min(1.40625, 1.875) =
			// 1.40625, mDeltaX 0 and mDeltaY (1920 - 1440) / 2 = 240.
			mWidth = Math.min(getWidth(), getHeight());
			mHeight = Math.max(getWidth(), getHeight());

			float scaleX = mWidth / (float) VWIDTH;
			float scaleY = mHeight / (float) VHEIGHT;
			mScale = Math.min(scaleX, scaleY);

			mDeltaX = Math.round(mWidth - mScale * VWIDTH) / 2;
			mDeltaY = Math.round(mHeight - mScale * VHEIGHT) / 2;
			// Every screen is initialized and only the first is then reloaded, so mScreens must be
			// assigned and non-empty before the surface changes.
			for (int i = 0; i < mScreens.length; i++)
				mScreens[i].init();
			mScreens[0].unload();
			mScreens[0].load();
			mHasBeenInitialized = true;
		}
	}

	public Screen getCurrentScreen() {
		return mScreens[mCurrentScreen];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns false during a slide or before the first initScale, so input is neither
		// delivered nor consumed then.
		if (!mIsAnimating && mHasBeenInitialized)
			return mScreens[mCurrentScreen].onTouchEvent(event);
		else
			return false;
	}

	public boolean isAnimating() {
		return mIsAnimating;
	}

	public void release() {
		// The holder argument is not used by surfaceDestroyed, so null is accepted; the render
		// thread is stopped and joined before screens are unloaded, so no frame draws an unloaded
		// screen.
		surfaceDestroyed(null);
		for (int i = 0; i < mScreens.length; i++)
			mScreens[i].unload();
		if(mStaticScreen != null)
			mStaticScreen.recycle();
		if(mStaticScreenNext != null)
			mStaticScreenNext.recycle();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(getClass().getName(),
				"surface changed " + format + ":" + width + ":" + height);
		// The previous render thread is stopped and joined, retrying on interrupt, so only one
		// thread draws to the holder; clearing mHasBeenInitialized then makes the new thread redo
		// initScale for the new size.
		if (mThread != null) {
			mThread.setRunning(false);
			while (true) {
				try {
					mThread.join();
					break;
				} catch (InterruptedException e) {
				}
			}
		}
		mThread = new SurfaceThread();
		mThread.setRunning(true);
		mHasBeenInitialized = false;
		mThread.start();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Intro music is prepared and started only while mHasBeenInitialized is false, that is,
		// before a render thread has completed initScale.
		if(!mHasBeenInitialized) {
			SoundManager.prepareMusic(getContext(), mIntroMusic, false);
			SoundManager.resumeMusic();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		if (mThread == null)
			return;
		mThread.setRunning(false);
		while (true) {
			try {
				mThread.join();
				break;
			} catch (InterruptedException e) {
			}
		}
	}

	public void switchScreen(int screenIdx) {
		switchScreen(screenIdx, SLIDE_LEFT);
	}

	public void switchScreen(int screenIdx, int transitionType) {
		// Relies on mWidth and mHeight from initScale; before that they are 0, and
		// Bitmap.createBitmap throws for zero dimensions.
		if(mStaticScreen != null)
			mStaticScreen.recycle();
		mStaticScreen = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.RGB_565);
		if(mStaticScreenNext != null)
			mStaticScreenNext.recycle();
		mStaticScreenNext = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.RGB_565);
		mTransitionToScreen = screenIdx;
		mTransitionType = transitionType;
		// The flags are set last, mIsAnimating after mInitialize; the render thread picks up the
		// transition on its next frame.
		mIsAnimating = mInitialize = true;
	}
}
