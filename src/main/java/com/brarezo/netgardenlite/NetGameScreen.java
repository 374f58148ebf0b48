package com.brarezo.netgardenlite;

import java.util.Random;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

import com.brarezo.library.ScreenAbstract;
import com.brarezo.library.ScreenSwitcher;

/**
 * Ecran de jeu : un jardin à arroser. Les tuyaux du plateau forment un arbre qui part de la source
 * et finit aux arrivées (ses feuilles). Chaque tuile est tournée au hasard au départ, et un appui
 * la tourne d'un quart de tour. Le niveau est gagné quand l'eau atteint toutes les arrivées.
 */
public class NetGameScreen extends ScreenAbstract
{
    /**
     * Sides of a tile in clockwise order: north, east, south, west. A tile's links hold one bit per
     * side, 1 << side.
     */
    private static final int[]  DX = new int[] { 0, 1, 0, -1 };
    private static final int[]  DY = new int[] { -1, 0, 1, 0 };

    /**
     * The four shapes, drawn for links north-south, north-east, north-east-south and all four.
     */
    private static final int[]  PIECES_ON  = new int[]
    {
        R.drawable.case_piece_on_01, R.drawable.case_piece_on_02, R.drawable.case_piece_on_03, R.drawable.case_piece_on_04,
    };
    private static final int[]  PIECES_OFF = new int[]
    {
        R.drawable.case_piece_off_01, R.drawable.case_piece_off_02, R.drawable.case_piece_off_03, R.drawable.case_piece_off_04,
    };
    private static final int[]  SHAPE_LINKS = new int[] { 5, 3, 7, 15 };
    private static final int[]  ARRIVALS_ON  = new int[]
    {
        R.drawable.case_arrivee_on_01, R.drawable.case_arrivee_on_02, R.drawable.case_arrivee_on_03, R.drawable.case_arrivee_on_04, R.drawable.case_arrivee_on_05,
    };
    private static final int[]  ARRIVALS_OFF = new int[]
    {
        R.drawable.case_arrivee_off_01, R.drawable.case_arrivee_off_02, R.drawable.case_arrivee_off_03, R.drawable.case_arrivee_off_04, R.drawable.case_arrivee_off_05,
    };
    private static final int[]  LETTERS_ON  = new int[]
    {
        R.drawable.lettres_on_a, R.drawable.lettres_on_b, R.drawable.lettres_on_c, R.drawable.lettres_on_d, R.drawable.lettres_on_e,
        R.drawable.lettres_on_f, R.drawable.lettres_on_g, R.drawable.lettres_on_h, R.drawable.lettres_on_i, R.drawable.lettres_on_j,
        R.drawable.lettres_on_k, R.drawable.lettres_on_l, R.drawable.lettres_on_m, R.drawable.lettres_on_n, R.drawable.lettres_on_o,
        R.drawable.lettres_on_p, R.drawable.lettres_on_q, R.drawable.lettres_on_r, R.drawable.lettres_on_s, R.drawable.lettres_on_t,
        R.drawable.lettres_on_u, R.drawable.lettres_on_v, R.drawable.lettres_on_w, R.drawable.lettres_on_x, R.drawable.lettres_on_y,
        R.drawable.lettres_on_z,
    };
    private static final int[]  LETTERS_OFF = new int[]
    {
        R.drawable.lettres_off_a, R.drawable.lettres_off_b, R.drawable.lettres_off_c, R.drawable.lettres_off_d, R.drawable.lettres_off_e,
        R.drawable.lettres_off_f, R.drawable.lettres_off_g, R.drawable.lettres_off_h, R.drawable.lettres_off_i, R.drawable.lettres_off_j,
        R.drawable.lettres_off_k, R.drawable.lettres_off_l, R.drawable.lettres_off_m, R.drawable.lettres_off_n, R.drawable.lettres_off_o,
        R.drawable.lettres_off_p, R.drawable.lettres_off_q, R.drawable.lettres_off_r, R.drawable.lettres_off_s, R.drawable.lettres_off_t,
        R.drawable.lettres_off_u, R.drawable.lettres_off_v, R.drawable.lettres_off_w, R.drawable.lettres_off_x, R.drawable.lettres_off_y,
        R.drawable.lettres_off_z,
    };
    private static final int[]  DIGITS_ON  = new int[]
    {
        R.drawable.chiffres_on_0, R.drawable.chiffres_on_1, R.drawable.chiffres_on_2, R.drawable.chiffres_on_3, R.drawable.chiffres_on_4,
        R.drawable.chiffres_on_5, R.drawable.chiffres_on_6, R.drawable.chiffres_on_7, R.drawable.chiffres_on_8, R.drawable.chiffres_on_9,
    };
    private static final int[]  DIGITS_OFF = new int[]
    {
        R.drawable.chiffres_off_0, R.drawable.chiffres_off_1, R.drawable.chiffres_off_2, R.drawable.chiffres_off_3, R.drawable.chiffres_off_4,
        R.drawable.chiffres_off_5, R.drawable.chiffres_off_6, R.drawable.chiffres_off_7, R.drawable.chiffres_off_8, R.drawable.chiffres_off_9,
    };
    /**
     * The signs shown on the arrivals, indexed by mode in the order of the mode buttons: letters,
     * digits, and none for the flowers, whose arrivals show their art alone.
     */
    private static final int[][] SIGNS_ON  = new int[][] { LETTERS_ON, DIGITS_ON, null };
    private static final int[][] SIGNS_OFF = new int[][] { LETTERS_OFF, DIGITS_OFF, null };
    /**
     * Play time per tile of the board that still earns three stars, then two.
     */
    private static final long   THREE_STARS_TIME = 2000;
    private static final long   TWO_STARS_TIME = 4000;

    // Le plateau
    int                         mSize;
    int                         mSource;
    /**
     * Links of each tile on the solved board, and the quarter turns each tile has made from there.
     */
    int[]                       mLinks;
    int[]                       mTurns;
    /**
     * For each tile, its number among the arrivals, or -1 for the other tiles.
     */
    int[]                       mArrival;
    boolean[]                   mWatered;
    private int                 mArrivals;
    private int                 mFirstSign;
    private int                 mMode;
    private boolean             mWon;

    // Le temps de jeu
    private long                mStartTime;
    private long                mPauseTime = -1;

    private Bitmap              mStaticBackground;
    private boolean             mRedrawNeeded;
    private Bitmap[]            mPiecesOn;
    private Bitmap[]            mPiecesOff;
    private Bitmap[]            mArrivalsOn;
    private Bitmap[]            mArrivalsOff;
    Bitmap[]                    mSignsOn;
    private Bitmap[]            mSignsOff;
    private Bitmap              mSourceImg;

    private RectF               mBackBounds;
    private RectF               mGridBounds;

    private Animation[]         mTurnAnimation;
    private Transformation      mTransformation = new Transformation();

    public NetGameScreen(ScreenSwitcher parent)
    {
        super(parent);
    }

    /**
     * Builds the board of a level: a random tree grown from the source in the middle, the same for
     * the same mode and level, then turns every tile at random until the board is unsolved.
     */
    public void setLevel(int mode, int level)
    {
        final Random rnd = new Random(mode * 1000 + level);
        mMode = mode;
        mSize = 3 + level;
        final int n = mSize * mSize;
        mLinks = new int[n];
        mTurns = new int[n];
        mArrival = new int[n];
        mSource = (mSize / 2) * mSize + mSize / 2;

        boolean[] tree = new boolean[n];
        tree[mSource] = true;
        for(int count = 1; count < n;)
        {
            int c = rnd.nextInt(n);
            int side = rnd.nextInt(4);
            int next = neighbour(c, side);
            if(tree[c] && next >= 0 && !tree[next])
            {
                mLinks[c] |= 1 << side;
                mLinks[next] |= 1 << ((side + 2) % 4);
                tree[next] = true;
                count++;
            }
        }

        // The leaves of the tree are the arrivals
        mArrivals = 0;
        for(int c=0;c<n;c++)
            mArrival[c] = (c != mSource && Integer.bitCount(mLinks[c]) == 1) ? mArrivals++ : -1;
        mFirstSign = rnd.nextInt(LETTERS_ON.length);

        do
        {
            for(int c=0;c<n;c++)
                mTurns[c] = rnd.nextInt(4);
            updateWater();
        }
        while(isSolved());

        mTurnAnimation = new Animation[n];
        mWon = false;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mPauseTime = -1;
    }

    /**
     * The play clock stops while the game is paused.
     */
    public void pause()
    {
        if(mPauseTime < 0)
            mPauseTime = AnimationUtils.currentAnimationTimeMillis();
    }

    public void resume()
    {
        if(mPauseTime >= 0)
        {
            mStartTime += AnimationUtils.currentAnimationTimeMillis() - mPauseTime;
            mPauseTime = -1;
        }
    }

    /**
     * The tile next to c on the given side, or -1 past the edge.
     */
    private int neighbour(int c, int side)
    {
        int x = c % mSize + DX[side];
        int y = c / mSize + DY[side];
        return (x < 0 || y < 0 || x >= mSize || y >= mSize) ? -1 : y * mSize + x;
    }

    /**
     * A quarter turn clockwise moves each link to the next side.
     */
    private static int rotate(int links)
    {
        return ((links << 1) | (links >> 3)) & 15;
    }

    /**
     * The links of tile c as it is turned now.
     */
    int links(int c)
    {
        int links = mLinks[c];
        for(int t=0;t<mTurns[c];t++)
            links = rotate(links);
        return links;
    }

    /**
     * Water runs from the source into each neighbour whose facing end meets a pipe end.
     */
    private void updateWater()
    {
        boolean[] watered = new boolean[mLinks.length];
        int[] todo = new int[mLinks.length];
        int count = 0;
        todo[count++] = mSource;
        watered[mSource] = true;
        while(count > 0)
        {
            int c = todo[--count];
            for(int side=0;side<4;side++)
            {
                int next = neighbour(c, side);
                if((links(c) & (1 << side)) != 0 && next >= 0 && !watered[next]
                        && (links(next) & (1 << ((side + 2) % 4))) != 0)
                {
                    watered[next] = true;
                    todo[count++] = next;
                }
            }
        }
        mWatered = watered;
    }

    private boolean isSolved()
    {
        for(int c=0;c<mLinks.length;c++)
            if(mArrival[c] >= 0 && !mWatered[c])
                return false;
        return true;
    }

    /**
     * Turns tile c a quarter turn, unless the level is won. When water then reaches every arrival,
     * the level is won and its stars are reported.
     */
    boolean turn(int c)
    {
        if(mWon)
            return false;
        mTurns[c] = (mTurns[c] + 1) % 4;
        updateWater();
        if(isSolved())
        {
            mWon = true;
            if(mListener != null)
                mListener.onButtonPressed(getResult());
        }
        return true;
    }

    /**
     * 1 to 3 stars for the play time, with thresholds that grow with the board.
     */
    private int getResult()
    {
        long time = AnimationUtils.currentAnimationTimeMillis() - mStartTime;
        int tiles = mLinks.length;
        if(time <= tiles * THREE_STARS_TIME)
            return 3;
        return time <= tiles * TWO_STARS_TIME ? 2 : 1;
    }

    private RectF tileBounds(int c)
    {
        float tile = mGridBounds.width() / mSize;
        RectF r = new RectF(0, 0, tile, tile);
        r.offset(mGridBounds.left + (c % mSize) * tile, mGridBounds.top + (c / mSize) * tile);
        return r;
    }

    @Override
    public void init()
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        float   scale = mParent.getScale();
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.bouton_retour, opt);
        mBackBounds = new RectF(0, 0, opt.outWidth * scale, opt.outHeight * scale);
        mBackBounds.offset(20 * scale, 0);

        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.grille_01_ipad, opt);
        mGridBounds = new RectF(0, 0, opt.outWidth * scale, opt.outHeight * scale);
        mGridBounds.offset(48 * scale + mParent.getDeltaX(), 220 * scale + mParent.getDeltaY());
    }

    private Bitmap[] loadBitmaps(int[] ids, int count, int first)
    {
        Bitmap[] imgs = new Bitmap[count];
        for(int i=0;i<count;i++)
            imgs[i] = mParent.loadBitmap(ids[(first + i) % ids.length]);
        return imgs;
    }

    /**
     * Loads the pieces, and the signs of this level's arrivals; setLevel must have run.
     */
    @Override
    public void load()
    {
        super.load();
        mStaticBackground = Bitmap.createBitmap(mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.RGB_565);
        mPiecesOn    = loadBitmaps(PIECES_ON, PIECES_ON.length, 0);
        mPiecesOff   = loadBitmaps(PIECES_OFF, PIECES_OFF.length, 0);
        mArrivalsOn  = loadBitmaps(ARRIVALS_ON, ARRIVALS_ON.length, 0);
        mArrivalsOff = loadBitmaps(ARRIVALS_OFF, ARRIVALS_OFF.length, 0);
        mSourceImg   = mParent.loadBitmap(R.drawable.case_depart_01);
        if(SIGNS_ON[mMode] != null)
        {
            mSignsOn  = loadBitmaps(SIGNS_ON[mMode], mArrivals, mFirstSign);
            mSignsOff = loadBitmaps(SIGNS_OFF[mMode], mArrivals, mFirstSign);
        }

        mRedrawNeeded = true;
    }

    private void redraw()
    {
        Canvas c = new Canvas(mStaticBackground);

        Bitmap back = mParent.loadBitmap(R.drawable.fond_01_ipad);
        c.drawBitmap(back, null, new Rect(0, 0, mParent.getActualWidth(), mParent.getActualHeight()), mParent.mPaint);
        back.recycle();

        back = mParent.loadBitmap(R.drawable.grille_01_ipad);
        c.drawBitmap(back, null, mGridBounds, mParent.mPaint);
        back.recycle();

        back = mParent.loadBitmap(R.drawable.bouton_retour);
        c.drawBitmap(back, null, mBackBounds, mParent.mPaint);
        back.recycle();

        mRedrawNeeded = false;
    }

    /**
     * Draws the shape of the given links, turned from its drawn position. A tile with one link
     * shows the half of the straight piece on that side.
     */
    private void drawPiece(Canvas canvas, int links, boolean on, RectF bounds)
    {
        int count = Integer.bitCount(links);
        int shape = count == 2 ? (links == 5 || links == 10 ? 0 : 1) : Math.max(count - 1, 0);
        int turns = 0;
        for(int l = count == 1 ? 1 : SHAPE_LINKS[shape]; l != links; l = rotate(l))
            turns++;

        int sc = canvas.save();
        canvas.rotate(90 * turns, bounds.centerX(), bounds.centerY());
        if(count == 1)
            canvas.clipRect(bounds.left, bounds.top, bounds.right, bounds.centerY());
        canvas.drawBitmap((on ? mPiecesOn : mPiecesOff)[shape], null, bounds, mParent.mPaint);
        canvas.restoreToCount(sc);
    }

    @Override
    public void doDraw(Canvas canvas)
    {
        if(mRedrawNeeded)
            redraw();

        final long  animTime = AnimationUtils.currentAnimationTimeMillis();
        final boolean[] watered = mWatered;
        canvas.drawBitmap(mStaticBackground, 0, 0, mParent.mPaint);

        for(int c=0;c<mLinks.length;c++)
        {
            RectF bounds = tileBounds(c);
            int sc = canvas.save();
            if(mTurnAnimation[c] != null)
            {
                mTurnAnimation[c].getTransformation(animTime, mTransformation);
                canvas.concat(mTransformation.getMatrix());
            }
            drawPiece(canvas, links(c), watered[c], bounds);
            canvas.restoreToCount(sc);

            // The source and the arrivals stand in the middle of their tile
            bounds.inset(bounds.width() / 5, bounds.height() / 5);
            if(c == mSource)
                canvas.drawBitmap(mSourceImg, null, bounds, mParent.mPaint);
            int k = mArrival[c];
            if(k >= 0)
            {
                canvas.drawBitmap((watered[c] ? mArrivalsOn : mArrivalsOff)[k % ARRIVALS_ON.length], null, bounds, mParent.mPaint);
                if(mSignsOn != null)
                    canvas.drawBitmap((watered[c] ? mSignsOn : mSignsOff)[k], null, bounds, mParent.mPaint);
            }
        }

        if(mShowPopup)
            mPopup.doDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The popup, while shown, takes the touches first
        if(mShowPopup && mPopup.onTouchEvent(event))
            return true;

        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            float   x = event.getX();
            float   y = event.getY();

            if(mBackBounds.contains(x, y))
            {
                if(mListener != null)
                    mListener.onBack();
                return true;
            }
            if(mGridBounds.contains(x, y))
            {
                float tile = mGridBounds.width() / mSize;
                int col = Math.min((int)((x - mGridBounds.left) / tile), mSize - 1);
                int row = Math.min((int)((y - mGridBounds.top) / tile), mSize - 1);
                int c = row * mSize + col;

                // The tile swings the last quarter turn into place
                if(turn(c))
                {
                    RectF bounds = tileBounds(c);
                    Animation anim = new RotateAnimation(-90, 0, bounds.centerX(), bounds.centerY());
                    anim.setDuration(150);
                    anim.initialize(0, 0, 0, 0);
                    mTurnAnimation[c] = anim;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * While the popup is shown, back goes to it.
     */
    @Override
    public boolean back()
    {
        if(mShowPopup)
            return mPopup.back();
        return super.back();
    }

    private static Bitmap[] recycle(Bitmap[] imgs)
    {
        if(imgs != null)
            for(Bitmap b : imgs)
                b.recycle();
        return null;
    }

    @Override
    public void unload()
    {
        super.unload();
        if(mStaticBackground != null)
        {
            mStaticBackground.recycle();
            mStaticBackground = null;
        }
        if(mSourceImg != null)
        {
            mSourceImg.recycle();
            mSourceImg = null;
        }
        mPiecesOn    = recycle(mPiecesOn);
        mPiecesOff   = recycle(mPiecesOff);
        mArrivalsOn  = recycle(mArrivalsOn);
        mArrivalsOff = recycle(mArrivalsOff);
        mSignsOn     = recycle(mSignsOn);
        mSignsOff    = recycle(mSignsOff);
    }
}
