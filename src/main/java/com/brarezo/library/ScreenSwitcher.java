package com.brarezo.library;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

/**
 * Draws the current screen from a background thread and animates switches between screens;
 * subclasses supply the animation through the three abstract hooks. Layout is fitted to a virtual
 * 768x1024 canvas.
 */
public abstract class ScreenSwitcher extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * How long a transition should take, in milliseconds
	 */
	private float mTransDuration;

	/**
	 * The actual width of the canvas
	 */
	private int mWidth;
	
	/**
	 * The actual height of the canvas
	 */
	private int mHeight;

	/**
	 * The scale with which to multiply all dimensions to go from virtual to
	 * actual width and height
	 */
	private float mScale;

	/**
	 * The x offset to draw all bitmaps to to correctly center them
	 */
	private int mDeltaX;

	/**
	 * The y offset to draw all bitmpas to to correctly center them
	 */
	private int mDeltaY;

	/**
	 * The bitmap used for static images of the screens
	 */
	protected Bitmap mStaticScreen;

	/**
	 * The time a transition started
	 */
	protected long mTransitionTime;

	/**
	 * The current screen index
	 */
	protected int mCurrentScreen;

	/**
	 * The set of all possible screens, index should be same as int representing
	 * them
	 */
	public Screen[] mScreens;

	/**
	 * The screen being transitioned towards or -1 when no transition is
	 * running. After a transition has finished this variable is set to -1
	 */
	protected int mTransitionToScreen = -1;

	/**
	 * Has this instance been initialized
	 */
	protected boolean mHasBeenInitialized;

	/**
	 * Is an animation running
	 */
	private volatile boolean mIsAnimating;

	private boolean mInitialize = false;

	public final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/**
	 * The holder to draw to
	 */
	private final SurfaceHolder mHolder;

	/**
	 * The drawing thread
	 */
	private SurfaceThread mThread;

	private BitmapFactory.Options mOptions;

	public boolean mIntroMusic;

	public boolean mIntroMusicLoop;

	public int mIntroMusicRes;
	
	protected final static int VWIDTH = 768;
	
	protected final static int VHEIGHT = 1024;
	
	public ScreenSwitcher(Context context, AttributeSet attrs, int defStyle) throws Exception
	{
		super(context, attrs, 0);

		mHolder = getHolder();
		mHolder.addCallback(this);
		mTransDuration = 1000;
		mIntroMusicRes = -1;
	}

	public ScreenSwitcher(Context context) throws Exception
	{
		this(context, null, 0);
	}

	public ScreenSwitcher(Context context, AttributeSet attrs) throws Exception
	{
		this(context, attrs, 0);
	}

	public Bitmap loadBitmap(int resid)
	{
		return BitmapFactory.decodeResource(getResources(), resid, mOptions);
	}

	public final void setTransitionDuration(long transitionDuration)
	{
		mTransDuration = transitionDuration;
	}
	
	public final long getTransitionDuration()
	{
		return (long)mTransDuration;
	}
	
	public final int getActualWidth()
	{
		return mWidth;
	}

	public final int getActualHeight()
	{
		return mHeight;
	}

	public final float getScale()
	{
		return mScale;
	}

	public final int getDeltaX()
	{
		return mDeltaX;
	}

	public final int getDeltaY()
	{
		return mDeltaY;
	}

	protected void initScale()
	{
		if (mHasBeenInitialized)
			return;

		// The short side becomes the width in portrait and the long side in landscape, whichever
		// order the view reports them in.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mWidth = Math.min(getWidth(), getHeight());
			mHeight = Math.max(getWidth(), getHeight());
		}
		else
		{
			mWidth = Math.max(getWidth(), getHeight());
			mHeight = Math.min(getWidth(), getHeight());
		}

		// Uniform scale fitting the virtual canvas inside the view, centred by the deltas. On a
		// 720x1280 portrait view: scaleX 0.9375, scaleY 1.25, mScale 0.9375, virtual area 720x960,
		// mDeltaX 0, mDeltaY 160.
		float scaleX = mWidth / (float) VWIDTH;
		float scaleY = mHeight / (float) VHEIGHT;
		mScale = Math.min(scaleX, scaleY);
		mDeltaX = Math.round(mWidth - (mScale * VWIDTH)) / 2;
		mDeltaY = Math.round(mHeight - (mScale * VHEIGHT)) / 2;

		mOptions = new BitmapFactory.Options();
		// Truncated, so bitmaps are subsampled only below scale 0.5; scale 0.4 gives 2. Values of
		// 0 or 1 mean no subsampling.
		mOptions.inSampleSize = (int) (1f / mScale);

		// This reruns after every surface change, so screen 0 is unloaded before it is loaded
		// again.
		for (int i = 0; i < mScreens.length; i++)
			mScreens[i].init();

		// Load the first screen
		mScreens[0].unload();
		mScreens[0].load();

		mHasBeenInitialized = true;
	}

	public final Screen getCurrentScreen()
	{
		return mScreens[mCurrentScreen];
	}

	/**
	 * Touches are dropped during a transition and until the drawing thread has run initScale.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mIsAnimating || !mHasBeenInitialized)
			return false;
		else			
			return mScreens[mCurrentScreen].onTouchEvent(event);
	}

	public boolean isAnimating()
	{
		return mIsAnimating;
	}

	public void release()
	{
		// The drawing thread is stopped and joined first, so no frame draws a screen while it is
		// being unloaded.
		surfaceDestroyed(null);
		for (int i = 0; i < mScreens.length; i++)
			mScreens[i].unload();
		if (mStaticScreen != null)
			mStaticScreen.recycle();
	}

	/** Callback invoked when the surface dimensions change. */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d(getClass().getName(), "surface changed " + format + ":" + width + ":" + height);
		// Wait for the thread to finish before we start a new one
		if (mThread != null)
		{
			boolean retry = true;
			mThread.setRunning(false);
			while (retry)
			{
				try
				{
					mThread.join();
					retry = false;
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		// Create the new thread
		mThread = new SurfaceThread();
		mThread.setRunning(true);
		// Cleared before start so the new thread reruns initScale with the new dimensions.
		mHasBeenInitialized = false;
		mThread.start();
	}

	/** Callback invoked when the Surface has been created and is ready to be used. */
	public void surfaceCreated(SurfaceHolder holder)
	{
		// As this method gets called with new orientations, only load the
		// intro music once
		if (!mHasBeenInitialized)
		{
			SoundManager.prepareMusic(getContext(), mIntroMusicRes, mIntroMusicLoop);
			if (mIntroMusic)
				SoundManager.resumeMusic();
		}
	}

	/** Callback invoked when the Surface has been destroyed */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Wait for the thread to finish before we return
		if (mThread == null)
			return;
		boolean retry = true;
		mThread.setRunning(false);
		while (retry)
		{
			try
			{
				mThread.join();
				retry = false;
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void switchScreen(int screenIdx)
	{
		if (mStaticScreen != null)
			mStaticScreen.recycle();
		// Sized from initScale, so that must have run. mInitialize makes the drawing thread fill
		// this snapshot on its next frame.
		mStaticScreen = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		mTransitionToScreen = screenIdx;
		mInitialize = true;
		mIsAnimating = true;
	}

	/**
	 * Runs on the drawing thread after the target screen is loaded and before the transition timer
	 * starts.
	 */
	protected abstract void onAnimationInit();

	protected abstract void onAnimationDraw(Canvas canvas, float progress);

	/**
	 * Called once, after the target screen has become current; mStaticScreen is recycled right
	 * after it returns, and mIsAnimating is cleared last.
	 */
	protected abstract void onAnimationDone(Canvas canvas);
	
	private class SurfaceThread extends Thread
	{

		private volatile boolean mRun = false;

		public void setRunning(boolean run)
		{
			mRun = run;
		}

		@Override
		public void run()
		{
			Canvas c = null;

			initScale();

			while (mRun)
			{
				try
				{
					c = mHolder.lockCanvas(null);
					if (c != null)
					{
						doDraw(c);
					}
				}
				finally
				{
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null)
					{
						mHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		/*
		 * Do the actual drawing of the canvas
		 */
		private void doDraw(Canvas canvas)
		{
			if (mIsAnimating)
			{
				if (mInitialize)
				{
					// The outgoing screen is captured into the snapshot before it is unloaded.
					Canvas cv = new Canvas(mStaticScreen);
					mScreens[mCurrentScreen].doDraw(cv);

					mScreens[mCurrentScreen].unload();
					mScreens[mTransitionToScreen].load();
					onAnimationInit();

					// The timer starts after loading, so load time is not counted as animation.
					mTransitionTime = AnimationUtils.currentAnimationTimeMillis();
					mInitialize = false;
				}
				
				long animationTime = AnimationUtils.currentAnimationTimeMillis()
						- mTransitionTime;

				if (animationTime < mTransDuration)
				{
					onAnimationDraw(canvas, animationTime / mTransDuration);
				}
				else
				{
					if (mTransitionToScreen != -1)
						mCurrentScreen = mTransitionToScreen;
					mTransitionToScreen = -1;
					onAnimationDone(canvas);
					if (mStaticScreen != null)
					{
						mStaticScreen.recycle();
						mStaticScreen = null;
					}
					mIsAnimating = false;
				}
			}
			else
			{
				mScreens[mCurrentScreen].doDraw(canvas);
			}
		}
	}
}
