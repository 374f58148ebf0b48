package com.brarezo.library;

import android.content.Context;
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
 * Standalone curtain switcher with fixed timing: curtains close over TRANSITION_ANIM_DURATION ms
 * and open over as long again, 2000 ms in all.
 */
public class ScreenSwitcherCurtainOld extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * How long a transition should take
	 */
	public static final long TRANSITION_ANIM_DURATION = 1000;

	protected final static int VWIDTH = 768;
	protected final static int VHEIGHT = 1024;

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
	 * The left transition image drawn on top of the screen during a transition
	 */
	private Bitmap mTransitionImageLeft;
	
	/**
	 * The right transition image drawn on top of the screen during a transition
	 */
	private Bitmap mTransitionImageRight;
	
	/**
	 * The bitmap used for static images of the screens
	 */
	private Bitmap mStaticScreen;

	
	/**
	 * The time a transition started
	 */
	private long mTransitionTime;

	/**
	 * The current screen index
	 */
	private int mCurrentScreen;

	/**
	 * The set of all possible screens, index should be same as int representing
	 * them
	 */
	public Screen[] mScreens;

	/**
	 * The screen being transitioned towards or -1 when no transition is
	 * running. After a transition has finished this variable is set to -1
	 */
	private int mTransitionToScreen = -1;
	
	/**
	 * Has this instance been initialized
	 */
	private boolean mHasBeenInitialized;

	/**
	 * Is an animation running
	 */
	private volatile boolean mIsAnimating;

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
	
	private boolean mInitialize = false;
	
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG  | Paint.FILTER_BITMAP_FLAG);

	/**
	 * The holder to draw to
	 */
	private final SurfaceHolder mHolder;

	/**
	 * The drawing thread
	 */
	private SurfaceThread mThread;
	
	/**
	 * A music resource id, -1 by default, passed straight to SoundManager.
	 */
	public int mIntroMusic;

	public ScreenSwitcherCurtainOld(Context context, AttributeSet attrs, int defStyle) throws Exception
	{
		super(context, attrs, 0);
		
		mHolder = getHolder();
		mHolder.addCallback(this);
		mTransLeftResId = -1;
		mTransRightResId = -1;
		mIntroMusic = -1;
	}
	
	public ScreenSwitcherCurtainOld(Context context) throws Exception
	{
		this(context, null, 0);
	}
	
	public ScreenSwitcherCurtainOld(Context context, AttributeSet attrs) throws Exception
	{
		this(context, attrs, 0);
	}
	
	public int getActualWidth()
	{
		return mWidth;
	}
	
	public int getActualHeight()
	{
		return mHeight;
	}
	
	public float getScale()
	{
		return mScale;
	}
	
	public int getDeltaX()
	{
		return mDeltaX;
	}
	
	public int getDeltaY()
	{
		return mDeltaY;
	}
	
	private void initScale()
	{
		if (mHasBeenInitialized)
			return;
				
		// The shorter side is always the width, so layout is portrait whatever the device
		// orientation.
		mWidth = Math.min(getWidth(), getHeight());
		mHeight = Math.max(getWidth(), getHeight());
		
		// On a 720x1280 view: scaleX 0.9375, scaleY 1.25, mScale 0.9375, virtual area 720x960,
		// mDeltaX 0, mDeltaY 160.
		float scaleX = mWidth / (float)VWIDTH;
		float scaleY = mHeight / (float)VHEIGHT;		
		mScale = Math.min(scaleX, scaleY);
		mDeltaX = Math.round(mWidth-(mScale*VWIDTH))/2;
		mDeltaY = Math.round(mHeight-(mScale*VHEIGHT))/2;

		if (mTransitionImageLeft != null)
			mTransitionImageLeft.recycle();
		// Decoded at full size and scaled to the canvas height keeping aspect ratio: 400x1000 on a
		// 1280-high canvas becomes 512x1280. A curtain whose id is unset (-1) is not loaded, as it
		// is not drawn.
		if (mTransLeftResId >= 0)
		{
			mTransitionImageLeft = BitmapFactory.decodeResource(getResources(), mTransLeftResId);
			int width = mTransitionImageLeft.getWidth();
			int height = mTransitionImageLeft.getHeight();
			float scale = ((float) mHeight) / (float) height;
			Bitmap old = mTransitionImageLeft;
			mTransitionImageLeft = Bitmap.createScaledBitmap(old, (int) (width * scale), mHeight, true);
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
			float scale = ((float) mHeight) / (float) height;
			Bitmap old = mTransitionImageRight;
			mTransitionImageRight = Bitmap.createScaledBitmap(old, (int) (width * scale), mHeight, true);
			if (old != mTransitionImageRight)
				old.recycle();
			mTransitionImageRight.prepareToDraw();
		}
		
		// This reruns after every surface change, so screen 0 is unloaded before it is loaded
		// again.
		for (int i = 0; i < mScreens.length; i++)
			mScreens[i].init();

		// Load the first screen
		mScreens[0].unload();
		mScreens[0].load();

		mHasBeenInitialized = true;
	}

	public Screen getCurrentScreen()
	{
		return mScreens[mCurrentScreen];
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are dropped during a transition and until the drawing thread has run initScale.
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
		// Stops and joins the drawing thread before unloading screens and recycling the bitmaps it
		// draws.
		surfaceDestroyed(null);
		for (int i = 0; i < mScreens.length; i++)
			mScreens[i].unload();
		if (mTransitionImageLeft != null)
			mTransitionImageLeft.recycle();
		if (mTransitionImageRight != null)
			mTransitionImageRight.recycle();
		if (mStaticScreen != null)
			mStaticScreen.recycle();
	}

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
					// lockCanvas returns null while the surface is unavailable; the loop then
					// tries again.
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
					// The outgoing screen is captured before it is unloaded.
					Canvas cv = new Canvas(mStaticScreen);
					mScreens[mCurrentScreen].doDraw(cv);

					mScreens[mCurrentScreen].unload();
					mScreens[mTransitionToScreen].load();

					// The timer starts after loading, so load time is not counted.
					mTransitionTime = AnimationUtils.currentAnimationTimeMillis();
					mInitialize = false;
				}
				
				float animationTime = AnimationUtils.currentAnimationTimeMillis() - mTransitionTime;

				float xlt, xrt;

				if (animationTime < TRANSITION_ANIM_DURATION)
				{
					// Offsets are in curtain widths. In the first second left moves from -1 to 0
					// and right from 0 to -1; at 250 ms they are -0.75 and -0.25.
					xlt = (animationTime / TRANSITION_ANIM_DURATION) - 1;
					xrt = -(animationTime / TRANSITION_ANIM_DURATION);
					canvas.drawBitmap(mStaticScreen, 0, 0, mPaint);
				}
				else if (animationTime < (TRANSITION_ANIM_DURATION * 2))
				{
					// Mirror of the first second: at 1500 ms both are -0.5, and at 2000 ms left is
					// back at -1 and right at 0.
					xlt = (TRANSITION_ANIM_DURATION - animationTime) / TRANSITION_ANIM_DURATION;
					xrt = (animationTime - TRANSITION_ANIM_DURATION) / TRANSITION_ANIM_DURATION
							- 1;
					// The new screen is drawn into the snapshot once; its drawing time is added to
					// mTransitionTime so it does not count toward the transition.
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
				else
				{
					// Final frame: curtains at their start positions off screen and the snapshot
					// drawn one last time; later frames draw the live screen, the target even when
					// no frame fell in the second half.
					if (mTransitionToScreen != -1)
						mCurrentScreen = mTransitionToScreen;
					mTransitionToScreen = -1;
					xlt = -1;
					xrt = 0;
					canvas.drawBitmap(mStaticScreen, 0, 0, mPaint);
					if (mStaticScreen != null)
					{
						mStaticScreen.recycle();
						mStaticScreen = null;
					}
					mIsAnimating = false;
				}
				
				// Each curtain is drawn only when its resource id was set.
				if (mTransRightResId >= 0)
				{
					canvas.drawBitmap(mTransitionImageRight, mWidth
							+ (int) (mTransitionImageRight.getWidth() * xrt), 0, null);
				}

				if (mTransLeftResId >= 0)
				{
					canvas.drawBitmap(mTransitionImageLeft, (int) (mTransitionImageLeft
							.getWidth() * xlt), 0, mPaint);
				}
			}
			else
			{
				mScreens[mCurrentScreen].doDraw(canvas);
			}
		}
	} 
	
	/** Callback invoked when the surface dimensions change. */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d(getClass().getName(), "surface changed "+format+":"+width+":"+height);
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
		// Cleared so the new thread reruns initScale with the new dimensions.
		mHasBeenInitialized = false;
		mThread.start();        
	}

	/** Callback invoked when the Surface has been created and is ready to be used. */
	public void surfaceCreated(SurfaceHolder holder)
	{
		// As this method gets called with new orientations, only load the intro music once
		if (!mHasBeenInitialized)
		{
			// The music here never loops and is always resumed.
			SoundManager.prepareMusic(getContext(), mIntroMusic, false);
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
		// mInitialize makes the drawing thread fill this snapshot on its next frame.
		mStaticScreen = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		mTransitionToScreen = screenIdx;
		mInitialize = true;
		mIsAnimating = true;
	}
}
