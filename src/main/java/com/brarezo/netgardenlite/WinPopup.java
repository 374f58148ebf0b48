/*
 * Shows a win panel over the board with one, two or three stars. init measures the panel and star
 * bar and fixes their screen bounds, load decodes the bitmaps and sounds, and display starts a
 * grow-in animation and the sounds. init must run before display, because display reads
 * mPanelBounds to place the pivot, and load must run before the panel is drawn. While visible, the
 * panel draws itself in doDraw and reports a touch inside it to the listener as button 0.
 */
package com.brarezo.netgardenlite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import com.brarezo.library.ScreenAbstract;
import com.brarezo.library.ScreenSwitcher;
import com.brarezo.library.SoundManager;

/**
 * Panneau de victoire, affiché par-dessus le plateau avec les étoiles gagnées.
 */
public class WinPopup extends ScreenAbstract
{
    /**
     * One star bar per result, picked as STARS[result - 1], so result 1 shows the first bar and
     * result 3 the third.
     */
    private static final int[]  STARS = new int[]
    {
        R.drawable.barre_etoile_01, R.drawable.barre_etoile_02, R.drawable.barre_etoile_03,
    };

    private Bitmap              mPanelImg;
    private Bitmap[]            mStarsImgs;
    /**
     * Screen-pixel bounds, already scaled, fixed once in init and read by display, doDraw and
     * onTouchEvent.
     */
    private RectF               mPanelBounds;
    private RectF               mStarsBounds;

    private int                 mWinSnd;
    private int                 mApplauseSnd;

    /**
     * Must be 1 to 3, since doDraw reads mStarsImgs[mResult - 1].
     */
    private int                 mResult;
    private boolean             mVisible;

    /**
     * Made anew on each display, so every showing grows in again from nothing.
     */
    private Animation           mAnimation;
    private Transformation      mTransformation = new Transformation();

    public WinPopup(ScreenSwitcher parent)
    {
        super(parent);
    }

    /**
     * Shows the panel with 1 to 3 stars and plays the win sounds.
     */
    public void display(int result)
    {
        mResult = result;
        // Scales from 0 to full size around the panel centre, given in absolute pixels, so the
        // zero sizes passed to initialize do not move the pivot; no start time is set, so the
        // growth begins at the first getTransformation in doDraw.
        mAnimation = new ScaleAnimation(0, 1, 0, 1, mPanelBounds.centerX(), mPanelBounds.centerY());
        mAnimation.setDuration(500);
        mAnimation.initialize(0, 0, 0, 0);
        mVisible = true;

        // Both sounds start together; neither waits for the other.
        SoundManager.play(mWinSnd);
        SoundManager.play(mApplauseSnd);
    }

    /**
     * Once hidden, the panel is no longer drawn and takes no touches.
     */
    public void hide()
    {
        // Keeps the loaded bitmaps and sounds, so a later display can show the panel again without
        // a new load.
        mVisible = false;
    }

    @Override
    public void init()
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; no pixels are decoded here.
        opt.inJustDecodeBounds = true;

        float   scale = mParent.getScale();
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.panneau_gagne, opt);
        mPanelBounds = new RectF(0, 0, opt.outWidth * scale, opt.outHeight * scale);
        // Centres the panel: on a 768-pixel-wide screen with a 500-pixel panel, the left edge
        // lands at (768 - 500) / 2 = 134.
        mPanelBounds.offset((mParent.getActualWidth() - mPanelBounds.right) / 2, (mParent.getActualHeight() - mPanelBounds.bottom) / 2);

        // The stars stand at the bottom of the panel
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.barre_etoile_01, opt);
        mStarsBounds = new RectF(0, 0, opt.outWidth * scale, opt.outHeight * scale);
        // Centres the bar on the panel and lifts its bottom 30 scaled pixels above the panel's
        // bottom; with scale 1, a panel bottom of 700 and a bar 80 high, the bar's top is at 590.
        mStarsBounds.offset(mPanelBounds.centerX() - mStarsBounds.right / 2, mPanelBounds.bottom - mStarsBounds.bottom - 30 * scale);
    }

    @Override
    public void load()
    {
        mPanelImg  = mParent.loadBitmap(R.drawable.panneau_gagne);
        // Sized from STARS, so any result from 1 to 3 has an image.
        mStarsImgs = new Bitmap[STARS.length];
        for(int i=0;i<STARS.length;i++)
            mStarsImgs[i] = mParent.loadBitmap(STARS[i]);

        // The returned ids are kept for play in display and unload.
        mWinSnd      = SoundManager.load(mParent.getContext(), R.raw.gagne);
        mApplauseSnd = SoundManager.load(mParent.getContext(), R.raw.applaudissement);
    }

    @Override
    public void doDraw(Canvas canvas)
    {
        if(!mVisible)
            return;

        // Saving first keeps the scale matrix from reaching anything drawn later on this canvas.
        int sc = canvas.save();
        mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
        canvas.concat(mTransformation.getMatrix());
        canvas.drawBitmap(mPanelImg, null, mPanelBounds, mParent.mPaint);
        // Panel and bar share one matrix, so they grow in together.
        canvas.drawBitmap(mStarsImgs[mResult - 1], null, mStarsBounds, mParent.mPaint);
        canvas.restoreToCount(sc);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only a press that starts inside the panel while it is shown counts; anything else
        // returns false for the caller to handle.
        if(mVisible && event.getAction() == MotionEvent.ACTION_DOWN && mPanelBounds.contains(event.getX(), event.getY()))
        {
            if(mListener != null)
                mListener.onButtonPressed(0);
            return true;
        }
        return false;
    }

    @Override
    public void unload()
    {
        // Sounds are unloaded by id; the bitmaps are null-checked, so the images are only released
        // if load ran.
        SoundManager.unload(mWinSnd);
        SoundManager.unload(mApplauseSnd);
        if(mPanelImg != null)
        {
            mPanelImg.recycle();
            mPanelImg = null;
        }
        if(mStarsImgs != null)
        {
            for(Bitmap b : mStarsImgs)
                b.recycle();
            mStarsImgs = null;
        }
    }
}
