/*
 * Shows a grid of 36 level buttons, a title for the current mode, a back button and butterflies
 * flying around. Only the first three buttons reflect progress. Each int in mCompleted is 0 for
 * locked, -1 for playable but not done, or a positive completion grade. The buttons from index 3
 * onward all show one image and report -2. init() must run before loadData(), which reads the
 * title and button bounds. loadData() must run before load(), which picks images by mode.
 * setCompleted() and saveData() use the array that loadData() created. Drawing, touch handling and
 * unload() follow the same pattern as the other screens.
 */
package com.brarezo.netgardenlite;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.brarezo.library.ScreenAbstract;
import com.brarezo.library.ScreenSwitcher;

public class LevelSelectScreen extends ScreenAbstract
{
    /**
     * The button images come in four colour groups of three, one image per completion grade 1 to
     * 3.
     */
    private static final int[]  IMGS = new int[]
    { 
        R.drawable.bouton_vert_1,  R.drawable.bouton_vert_2,  R.drawable.bouton_vert_3, 
        R.drawable.bouton_rose_1,  R.drawable.bouton_rose_2,  R.drawable.bouton_rose_3, 
        R.drawable.bouton_orange_1,R.drawable.bouton_orange_2,R.drawable.bouton_orange_3, 
        R.drawable.bouton_violet_1,R.drawable.bouton_violet_2,R.drawable.bouton_violet_3, 
    };
    /**
     * The animation frames come in three modes of four. MODES gives the offset of each mode's
     * first frame in this array.
     */
    private static final int[]  MODE_IMGS = new int[]
    { 
        R.drawable.bouton_lettres_01,   R.drawable.bouton_lettres_02,   R.drawable.bouton_lettres_03,   R.drawable.bouton_lettres_04, 
        R.drawable.bouton_chiffres_01,  R.drawable.bouton_chiffres_02,  R.drawable.bouton_chiffres_03,  R.drawable.bouton_chiffres_04, 
        R.drawable.bouton_fleur_01,     R.drawable.bouton_fleur_02,     R.drawable.bouton_fleur_03,     R.drawable.bouton_fleur_04, 
    };
    private static int          LEVELS = 36;
    private static int          FRAMES = 4;
    /**
     * Indexed by mMode, so the mode must be 0, 1 or 2. The level index is appended to form the
     * preference key.
     */
    private static final String COMPLETION_KEYS[] = new String[] { "HISCORE_LETTERS_", "HISCORE_DIGITS_", "HISCORE_FLOWER_" };
    /**
     * These are the start index of each colour group in IMGS. Level i uses group i % 4.
     */
    private static int[] COLORS = new int[] { 0, 3, 6, 9 };
    private static int[] MODES  = new int[] { 0, 4, 8 };
        
    /**
     * Holds the 12 button images, followed by the 4 frames of the current mode.
     */
    private Bitmap[]            mImgs;
    private Bitmap              mStaticBackground;
    private Bitmap              mLockedImg;
    private Bitmap              mTitleImg;
    private Bitmap              mFullImg;
    private Bitmap[]            mDecoBFly;
    private boolean             mRedrawNeeded;

    private int                 mMode;
    private RectF[]             mButBounds;
    private RectF               mBackBounds;
    private RectF               mTitleBounds;
    private int[]               mCompleted;

    private Animation[]         mButAnimation;
    private Animation           mTitleAnimation;

    private InsectDeco[]        mBFlys = new InsectDeco[20];

    private transient Transformation      mTransformation = new Transformation();
    
    public LevelSelectScreen(ScreenSwitcher parent)
    {
        super(parent);

        // Types 0, 2, 4, 6 and 8 each point to the first of a pair of butterfly bitmaps in
        // mDecoBFly. The type cycles through these five values every five insects.
        for(int i=0;i<mBFlys.length;i++)
            mBFlys[i] = new InsectDeco(i%5 * 2);
    }

    /**
     * Only raises a score, never lowers it. When a score improves, a still-locked next level (0)
     * among the first three becomes playable (-1). A level that is already playable or scored is
     * left alone.
     */
    public void setCompleted(int level, int completion)
    {
        if(mCompleted[level] < completion)
        {
            mCompleted[level] = completion;

            level++;
            if(level < 3 && mCompleted[level] == 0)
                mCompleted[level] = -1;
        }
    }

    public void loadData(int mode, SharedPreferences pref)
    {
        mMode = mode;
        mCompleted = new int[LEVELS];
        int i;
        for(i=0;i<3;i++)
        {
            double dice = Math.random();
            mCompleted[i] = (dice < 0.33 ? 1 :(dice < 0.66 ? 2 : 3));

            // Reads the stored score for each of the first three levels in order and stops at the
            // first one that is 0. That one is marked -1 below, and every later level stays
            // locked. For example, stored scores 2, 0 give 2, -1, 0.
            mCompleted[i] = pref.getInt(COMPLETION_KEYS[mMode] + i, 0);
            if( mCompleted[i] == 0)
                break;
        }
        // First level not yet completed becomes playable
        if(i < 3)
            mCompleted[i] = -1;

        // The title drops in from above the screen, starting higher by its bottom coordinate. It
        // waits for the screen transition before moving, then takes 2500 ms.
        mTitleAnimation = new TranslateAnimation(0, 0, - mTitleBounds.bottom, 0);
        mTitleAnimation.setStartOffset(mParent.getTransitionDuration());
        mTitleAnimation.setDuration(2500);
        mTitleAnimation.initialize(0, 0, 0, 0);

        mButAnimation = new Animation[mButBounds.length];
        for(i=0;i<mButAnimation.length;i++)
        {
            // Each button grows from zero size around its own centre. The start is staggered by
            // 100 ms per index after the transition, so button 5 starts 500 ms after button 0.
            Animation anim = new ScaleAnimation(0, 1, 0, 1, mButBounds[i].centerX(), mButBounds[i].centerY());
            anim.setStartOffset(mParent.getTransitionDuration() + i * 100);
            anim.setDuration(500);
            anim.initialize(0, 0, 0, 0);
            mButAnimation[i] = anim;
        }
    }

    public void saveData(SharedPreferences pref)
    {
        SharedPreferences.Editor edit = pref.edit();
        // The loop stops at the first level without a positive score. Levels that are playable
        // (-1) or locked are not written.
        for(int i=0;i<LEVELS && mCompleted[i]>0;i++)
            edit.putInt(COMPLETION_KEYS[mMode] + i, mCompleted[i]);
        edit.commit();
    }

    @Override
    public void init()
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        float   scale = mParent.getScale();
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.bouton_retour, opt);
        mBackBounds = new RectF(0, 0, opt.outWidth * scale, opt.outHeight * scale);
        // The back button sits at the top-left, without the parent's delta offsets.
        mBackBounds.offset(20 * scale, 0);

        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.bouton_fleurs, opt);
        mTitleBounds = new RectF(0, 0, opt.outWidth * scale, opt.outHeight * scale);
        mTitleBounds.offset(242 * scale + mParent.getDeltaX(), 10 * scale + (mParent.getDeltaY()/2.0f));

        // The same options object is reused. After this call, its width and height are those of
        // the locked button, and the butterfly sizes below are based on them.
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.bouton_fleur_locked, opt);
        RectF rect = new RectF(0, 0, opt.outWidth * scale, opt.outHeight * scale);

        float x = 50 * scale + mParent.getDeltaX();
        float y = 280 * scale + mParent.getDeltaY();
        float dx = 110*scale;
        float dy = 120*scale;

        mButBounds = new RectF[LEVELS];
        for(int i=0;i<mButBounds.length;i++)
        {
            mButBounds[i] = new RectF(rect);
            // Buttons are laid out six per row. For example, index 7 goes to column 1, row 1,
            // offset by dx and dy from the grid origin.
            mButBounds[i].offset((i%6)*dx + x, (i/6)*dy + y);
        }

        for(int i=0;i<mBFlys.length;i++)
        {
            // The scale factor falls between 0.2 and 0.8 of the button size.
            float rw = 0.2f + (float)Math.random()*0.6f;
            RectF area = new RectF(0, 0, opt.outWidth * scale * rw, opt.outHeight * scale * rw );
            // The offset keeps the area between one area-width from the left and the right screen
            // edge. The same holds vertically. Before the offset, right and bottom equal the
            // area's width and height.
            area.offset((float)Math.random() * (mParent.getActualWidth()  - 2*area.right)  + area.right, 
                        (float)Math.random() * (mParent.getActualHeight() - 2*area.bottom) + area.bottom);
            mBFlys[i].setArea(area);
        }
    }

    @Override
    public void load()
    {
        mStaticBackground = Bitmap.createBitmap(mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.RGB_565);
        mImgs = new Bitmap[IMGS.length + FRAMES];
        for(int i=0;i<IMGS.length;i++)
            mImgs[i] = mParent.loadBitmap(IMGS[i]);
        for(int i=0;i<FRAMES;i++)
            mImgs[IMGS.length + i]  = mParent.loadBitmap(MODE_IMGS[MODES[mMode]+i]);

        mLockedImg = mParent.loadBitmap(R.drawable.bouton_fleur_locked);
        mFullImg   = mParent.loadBitmap(R.drawable.bouton_lock_ipad);
        // A mode other than 0 to 2 leaves mTitleImg unset.
        switch(mMode)
        {
        case 0:
            mTitleImg = mParent.loadBitmap(R.drawable.bouton_lettres);
            break;
        case 1:
            mTitleImg = mParent.loadBitmap(R.drawable.bouton_chiffres);
            break;
        case 2:
            mTitleImg = mParent.loadBitmap(R.drawable.bouton_fleurs);
            break;
        }

        mDecoBFly = new Bitmap[] 
        { 
            mParent.loadBitmap(R.drawable.papillon_01_a),
            mParent.loadBitmap(R.drawable.papillon_01_b),
            mParent.loadBitmap(R.drawable.papillon_02_a),
            mParent.loadBitmap(R.drawable.papillon_02_b),
            mParent.loadBitmap(R.drawable.papillon_03_a),
            mParent.loadBitmap(R.drawable.papillon_03_b),
            mParent.loadBitmap(R.drawable.papillon_04_a),
            mParent.loadBitmap(R.drawable.papillon_04_b),
            mParent.loadBitmap(R.drawable.papillon_05_a),
            mParent.loadBitmap(R.drawable.papillon_05_b)
        };

        
        mRedrawNeeded = true;
    }

    private void redraw()
    {
        Canvas c = new Canvas(mStaticBackground);

        // The background and the back button are baked into one bitmap once, and their source
        // bitmaps are freed right away.
        Bitmap back = mParent.loadBitmap(R.drawable.fond_01_ipad);
        c.drawBitmap(back, null, new Rect(0, 0, mParent.getActualWidth(), mParent.getActualHeight()), mParent.mPaint);
        back.recycle();

        back = mParent.loadBitmap(R.drawable.bouton_retour);
        c.drawBitmap(back, null, mBackBounds, mParent.mPaint);
        back.recycle();

        mRedrawNeeded = false;
    }

    @Override
    public void doDraw(Canvas canvas)
    {
        if(mRedrawNeeded)
            redraw();

        // One timestamp is used for the title and all buttons so their animations stay in step.
        // Each butterfly reads its own time.
        final long  animTime = AnimationUtils.currentAnimationTimeMillis();
        canvas.drawBitmap(mStaticBackground, 0, 0,mParent.mPaint);

        for(int i=0;i<mBFlys.length;i++)
            mBFlys[i].doDraw(canvas);
        
        int sc = canvas.save();
        mTitleAnimation.getTransformation(animTime, mTransformation);
        canvas.concat(mTransformation.getMatrix());
        canvas.drawBitmap(mTitleImg, null, mTitleBounds, mParent.mPaint);
        canvas.restoreToCount(sc);

        Bitmap icon;
        for(int i=0;i<3;i++)
        {
            sc = canvas.save();
            mButAnimation[i].getTransformation(animTime, mTransformation);
            canvas.concat(mTransformation.getMatrix());
            // A playable level cycles through the four mode frames, 600 ms each. At time 1900,
            // 1900 % 2400 / 600 gives frame 3. A scored level at index 1 with grade 2 uses image 3
            // + 2 - 1 = 4.
            if(mCompleted[i] == 0)
                icon = mLockedImg;
            else if(mCompleted[i] < 0)
                icon = mImgs[IMGS.length + (int)(animTime%(FRAMES*600))/600];
            else
                icon = mImgs[COLORS[i%COLORS.length] + mCompleted[i]-1];
            canvas.drawBitmap(icon, null, mButBounds[i], mParent.mPaint);
            canvas.restoreToCount(sc);
        }
        
        for(int i=3;i<mButAnimation.length;i++)
        {
            sc = canvas.save();
            mButAnimation[i].getTransformation(animTime, mTransformation);
            canvas.concat(mTransformation.getMatrix());
            canvas.drawBitmap(mFullImg, null, mButBounds[i], mParent.mPaint);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            float   x = event.getX();
            float   y = event.getY();

            // Only the first three buttons can report their own index, and only when they are not
            // locked. Locked buttons let the tap fall through to the other checks.
            for(int i=0;i<3;i++)
            {
                if(mCompleted[i] == 0)
                    continue;
                if(mButBounds[i].contains(x, y))
                {
                    if(mListener != null)
                        mListener.onButtonPressed(i);
                    return true;
                }
            }
            // Any tap on buttons 3 and above reports the same value, -2.
            for(int i=3;i<mButBounds.length;i++)
            {
                if(mButBounds[i].contains(x, y))
                {
                    if(mListener != null)
                        mListener.onButtonPressed(-2);
                    return true;
                }
            }
            if(mBackBounds.contains(x, y))
            {
                if(mListener != null)
                    mListener.onBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void unload()
    {
        if(mStaticBackground != null)
        {
            mStaticBackground.recycle();
            mStaticBackground = null;
        }
        if(mLockedImg != null)
        {
            mLockedImg.recycle();
            mLockedImg = null;
        }
        if(mTitleImg != null)
        {
            mTitleImg.recycle();
            mTitleImg = null;
        }
        if(mFullImg != null)
        {
            mFullImg.recycle();
            mFullImg = null;
        }
        // Every bitmap in these arrays is recycled and the array dropped, so load() must run again
        // before the next draw.
        if(mImgs != null)
        {
            for(Bitmap b : mImgs)
                b.recycle();
            mImgs = null;
        }
        if(mDecoBFly != null)
        {
            for(Bitmap b : mDecoBFly)
                b.recycle();
            mDecoBFly = null;
        }
    }

    /**
     * Moves one butterfly between random points inside its area and flaps it by switching between
     * two bitmaps. All butterflies share the screen's Transformation object.
     */
    private class InsectDeco
    {
        private int          mType;
        private RectF        mBounds;

        private float        mAnimationX;
        private float        mAnimationY;
        private Animation    mAnimation;
        private Animation.AnimationListener   mAnimationListener;

        
        public InsectDeco(int type)
        {
            mType = type;
        }
        
        public void setArea(RectF area)
        {
            // The area rectangle is kept as the drawing bounds and is moved to the origin at the
            // end of this method.
            mBounds = area;

            final float w = area.width();
            final float h  = area.height();
            final float sX = area.left;
            final float sY = area.top;

            // Initial position
            mAnimationX = sX + ((float)Math.random()) * w;
            mAnimationY = sY + ((float)Math.random()) * h;

            // Next animation loop
            mAnimationListener = new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    final float prevX = mAnimationX;
                    final float prevY = mAnimationY;
                    mAnimationX = sX + ((float)Math.random()) * w;
                    mAnimationY = sY + ((float)Math.random()) * h;

                    // The translation values are absolute pixels. Drawing at bounds placed at the
                    // origin therefore puts the butterfly exactly at these coordinates.
                    Animation anim = new TranslateAnimation(prevX, mAnimationX, prevY, mAnimationY);
                    anim.setDuration((long)(Math.random() * 1000) + 1000);
                    anim.setAnimationListener(mAnimationListener);
                    anim.initialize(0, 0, 0, 0);
                    mAnimation = anim;
                }
            };

            Animation anim = new TranslateAnimation(mBounds.centerX(), mAnimationX, mBounds.centerY(), mAnimationY);
            anim.setStartOffset(mParent.getTransitionDuration());
            // Math.random() * 1 casts to 0, so this first leg always lasts 1 ms. It moves from the
            // area centre to the first random point just after the transition delay.
            anim.setDuration((long)(Math.random() * 1) + 1);
            anim.setAnimationListener(mAnimationListener);
            anim.initialize(0, 0, 0, 0);

            // From here on, the position comes only from the animation's translation.
            mBounds.offsetTo(0, 0);
            mAnimation = anim;
        }

        public void doDraw(Canvas canvas)
        {
            final int   sc = canvas.save();
            final long  animTime = AnimationUtils.currentAnimationTimeMillis();

            if(mAnimation != null)
            {
                mAnimation.getTransformation(animTime, mTransformation);
                canvas.concat(mTransformation.getMatrix());
            }

            // Frames alternate every 200 ms. A time of 450 gives 450 % 400 = 50, so the type's
            // first bitmap is used.
            canvas.drawBitmap(mDecoBFly[mType + ((animTime%400<200) ? 0 : 1)], null, mBounds, mParent.mPaint);
            canvas.restoreToCount(sc);
        }
    }
}
