/*
 * Shows a start button over a full-screen image and reports a tap on it to the listener as button
 * 0. init() sizes and places the button, and load() allocates the bitmaps. The first doDraw()
 * after load() paints the image into an off-screen background once and starts the button's
 * slide-in. unload() recycles what load() created.
 */
package com.brarezo.netgardenlite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.brarezo.library.ScreenAbstract;
import com.brarezo.library.ScreenSwitcher;

public class IntroScreen extends ScreenAbstract
{
    private Bitmap              mStaticBackground;
    private boolean             mRedrawNeeded;

    private Bitmap              mStartImg;
    private RectF               mStartBounds;

    private Animation           mStartAnimation;

    private Transformation      mTransformation = new Transformation();

    public IntroScreen(ScreenSwitcher parent)
    {
        super(parent);
    }

    @Override
    public void init()
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the resource's dimensions are read here, so the button can be sized before any
        // pixels are loaded.
        opt.inJustDecodeBounds = true;

        float   scale = mParent.getScale();

        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.bouton_start, opt);
        mStartBounds = new RectF(0, 0, opt.outWidth * scale, opt.outHeight * scale);
        // The position is given in unscaled design units, scaled, then shifted by the parent's
        // deltas, the same way as the button's size.
        mStartBounds.offset(258*scale + mParent.getDeltaX(), 780*scale + mParent.getDeltaY());
    }

    @Override
    public void load()
    {
        mStaticBackground = Bitmap.createBitmap(mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.RGB_565);
        mStartImg         = mParent.loadBitmap(R.drawable.bouton_start);

        mRedrawNeeded     = true;
    }

    private void redraw()
    {
        Canvas c = new Canvas(mStaticBackground);

        Bitmap intro = mParent.loadBitmap(R.drawable.intro);
        // The intro image is stretched to the full screen, and its bitmap is recycled at once
        // because only the copy in the background bitmap is kept.
        c.drawBitmap(intro, null, new Rect(0, 0, mParent.getActualWidth(), mParent.getActualHeight()), mParent.mPaint);
        intro.recycle();

        // The starting Y offset equals the screen height minus the button's top, so the button's
        // top starts at the bottom edge and slides up to its place over 800 ms. No start time is
        // set, so the slide begins at the first getTransformation call.
        mStartAnimation = new TranslateAnimation(0, 0, mParent.getActualHeight() - mStartBounds.top, 0);
        mStartAnimation.setDuration(800);
        mStartAnimation.initialize(0, 0, 0, 0);

        mRedrawNeeded = false;
    }

    @Override
    public void doDraw(Canvas canvas)
    {
        // The background is built lazily on the first frame after load() sets the flag.
        if(mRedrawNeeded)
            redraw();

        canvas.drawBitmap(mStaticBackground, 0, 0 ,mParent.mPaint);

        int sc = canvas.save();
        mStartAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
        canvas.concat(mTransformation.getMatrix());
        canvas.drawBitmap(mStartImg, null, mStartBounds, mParent.mPaint);
        canvas.restoreToCount(sc);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            float   x = event.getX();
            float   y = event.getY();

            // The bounds ignore the animation's translation, so a tap hits the button's final spot
            // even while it is still sliding in.
            if(mStartBounds.contains(x, y))
            {
                if(mListener != null)
                    mListener.onButtonPressed(0);
                return true;
            }
        }

        return false;
    }

    @Override
    public void unload()
    {
        // Null checks and resetting to null let unload() run before load() or run twice.
        if(mStaticBackground != null)
        {
            mStaticBackground.recycle();
            mStaticBackground = null;
        }

        if(mStartImg != null)
        {
            mStartImg.recycle();
            mStartImg = null;
        }
    }
}
