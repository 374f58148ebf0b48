/*
 * Runs the game-mode menu: three mode buttons, a more-games button, a sound toggle, and animated
 * decorations (water, a dog and thirty butterflies). init sizes each element from image dimensions
 * read with inJustDecodeBounds. load decodes the bitmaps and the dog sound and flags a redraw. The
 * next doDraw paints the fixed background once and builds the entry animations. Each frame then
 * samples every Animation at the current animation time into one shared Transformation and applies
 * its matrix between canvas save and restore. Taps report indices 0 to 2 or -1 to the listener,
 * and unload recycles the bitmaps and releases the sound.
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
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.brarezo.library.ScreenAbstract;
import com.brarezo.library.ScreenSwitcher;
import com.brarezo.library.SoundManager;

/**
 * 
 * Ecran de selection du mode de jeu (lettre, chiffre, fleur).
 * Initialisation, chargement/dessin/déchargement d'un écran.
 *
 */
public class ModeSelectScreen extends ScreenAbstract {
    
    /**
     * La classe InsectDeco représente un insecte sur l'écran.
     * 
     * Chaque instance utilise une image spécifique selon le
     * type passé en paramètre au constructeur, et se déplace
     * aléatoirement dans la zone spécifiée.
     */
    private class InsectDeco {
        /**
         * Rectangle the bitmap is drawn into; setArea moves it to the origin so that only the
         * animation's translation places the insect on screen.
         */
        private RectF mBounds;
        private int mType;
        /**
         * Current leg of the flight; replaced by a new TranslateAnimation each time a leg ends.
         */
        private Animation mAnimation;
        private Animation.AnimationListener mAnimationListener;
        /**
         * Target of the current leg, which becomes the starting point of the next leg.
         */
        private float mAnimationX;
        private float mAnimationY;
        
        /**
         * The type is an even index into mDecoBFly; doDraw adds 0 or 1 to pick the wing frame, so
         * type 4 alternates between the images at indices 4 and 5.
         */
        public InsectDeco(int type) {
            mType = type;
        }
        
        /**
         * The width, height and corner are copied into locals before mBounds is moved to the
         * origin, so every later leg still picks its random point inside the original area, e.g.
         * left 100 and width 40 give x in [100, 140).
         */
        public void setArea(RectF areaBounds) {
            mBounds = areaBounds;
            final float w = areaBounds.width();
            final float h = areaBounds.height();
            final float sX = areaBounds.left;
            final float sY = areaBounds.top;
            mAnimationX = (float)Math.random() * w + sX;
            mAnimationY = (float)Math.random() * h + sY;
            // Each leg's end builds the next leg from the old target to a fresh random point and
            // reuses this same listener, so the flight chains on for as long as frames keep
            // sampling it.
            mAnimationListener = new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    final float x = mAnimationX;
                    final float y = mAnimationY;
                    mAnimationX = (float)Math.random() * w + sX;
                    mAnimationY = (float)Math.random() * h + sY;
                    Animation anim = new TranslateAnimation(x, mAnimationX, y, mAnimationY);
                    // The cast truncates, so the duration falls between 1000 and 1999 ms.
                    anim.setDuration((long)(Math.random() * 1000.0) + 1000);
                    anim.setAnimationListener(mAnimationListener);
                    anim.initialize(0, 0, 0, 0);
                    mAnimation = anim;
                }
            };
            // Fly to the initial position within one millisecond
            Animation anim = new TranslateAnimation(mBounds.centerX(), mAnimationX, mBounds.centerY(), mAnimationY);
            // Delays the first leg until the screen transition's duration has passed.
            anim.setStartOffset(mParent.getTransitionDuration());
            // Math.random() * 1.0 is below 1, so the cast gives 0 and the duration is exactly 1
            // ms.
            anim.setDuration((long)(Math.random() * 1.0) + 1);
            anim.setAnimationListener(mAnimationListener);
            // All values are absolute pixels, so the zero sizes passed here do not change the
            // result.
            anim.initialize(0, 0, 0, 0);
            mBounds.offsetTo(0, 0); // the animation gives the position
            mAnimation = anim;
        }
        
        /**
         * The wing frame changes every 200 ms: at animation time 1250, 1250 % 400 = 50 is below
         * 200, so frame mType + 0 is used, and at 1450 (remainder 250) it is mType + 1.
         */
        public void doDraw(Canvas canvas) {
            // Save and restore keep this insect's translation from leaking into whatever is drawn
            // next.
            final int sc = canvas.save();
            final long animTime = AnimationUtils.currentAnimationTimeMillis();
            if (mAnimation != null) {
                mAnimation.getTransformation(animTime, mTransformation);
                canvas.concat(mTransformation.getMatrix());
            }
            canvas.drawBitmap(mDecoBFly[mType + (animTime % 400 < 200 ? 0 : 1)], null, mBounds, mParent.mPaint);
            canvas.restoreToCount(sc);
        }
    }
    
    /**
     * Set by load and cleared by redraw, so the first doDraw after each load repaints the
     * background and restarts all entry animations.
     */
    private boolean mRedrawNeeded;
    /**
     * Screen-sized RGB_565 bitmap holding the scaled background, so each frame needs only one
     * bitmap copy for it.
     */
    private Bitmap mStaticBackground;
    
    /**
     * mMenuBounds[i], mMenuImg[i] and mMenuAnimation[i] describe the same button, and a tap inside
     * mMenuBounds[i] reports index i.
     */
    private RectF[] mMenuBounds;
    private Bitmap[] mMenuImg;
    private Animation[] mMenuAnimation;
    
    private Animation mMoreAnimation;
    private RectF mMoreBounds;
    private Bitmap mMoreImg;
    
    private Animation mDogAnimation;
    private RectF mDogBounds;
    private Bitmap mDecoDogImg;
    private int mDogSnd;
    
    private Animation mWaterAnimation;
    private RectF mWaterBounds;
    private Bitmap mDecoWaterImg;
    
    /**
     * Thirty insects share the ten butterfly images.
     */
    private InsectDeco[] mBFlys = new InsectDeco[2 * 3 * 5];
    private Bitmap[] mDecoBFly;
    
    private Animation mSoundAnimation;
    private RectF mSoundBounds;
    private Bitmap mSoundOnImg;
    private Bitmap mSoundOffImg;
    /**
     * Music state shown by the sound button; the activity reads it to persist it.
     */
    private boolean mSound = true;
    
    /**
     * Scratch transformation reused by every element in turn, which works because drawing happens
     * sequentially on one thread.
     */
    private transient Transformation mTransformation = new Transformation();
    
    public ModeSelectScreen(ScreenSwitcher parent) {
        super(parent);
        // Types cycle 0, 2, 4, 6, 8, so insect 7 gets 2 * (7 % 5) = 4 and uses the images at
        // indices 4 and 5.
        for(int i = 0; i < mBFlys.length; i++) {
            mBFlys[i] = new InsectDeco(2 * (i % 5));
        }
    }

    @Override
    public void init() {
        // Only dimensions are decoded, with no pixel memory; the same options object is reused,
        // and each decode overwrites outWidth and outHeight.
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        
        final float scale = mParent.getScale();
        final float dx = mParent.getDeltaX();
        final float dy = mParent.getDeltaY();
        
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.plusdejeux, opt);
        // Centered horizontally with its bottom on the screen's bottom edge: on an 800-pixel-wide
        // screen, a 200-pixel button gets left = 300.
        mMoreBounds = new RectF(0.0f, 0.0f, opt.outWidth * scale, opt.outHeight * scale);
        mMoreBounds.offset((mParent.getActualWidth() - mMoreBounds.right) / 2.0f, mParent.getActualHeight() - mMoreBounds.bottom);
        
        mMenuBounds = new RectF[3];
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.bouton_fleurs, opt);
        mMenuBounds[2] = new RectF(0.0f, 0.0f, opt.outWidth * scale, opt.outHeight * scale);
        // Positions are in an unscaled layout space, multiplied by scale and shifted by the
        // margins; the three buttons share one row at y 450, at x 0, 240 and 480.
        mMenuBounds[2].offset(0 * scale + dx, 450 * scale + dy);
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.bouton_chiffres, opt);
        mMenuBounds[1] = new RectF(0.0f, 0.0f, opt.outWidth * scale, opt.outHeight * scale);
        mMenuBounds[1].offset(240 * scale + dx, 450 * scale + dy);
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.bouton_lettres, opt);
        mMenuBounds[0] = new RectF(0.0f, 0.0f, opt.outWidth * scale, opt.outHeight * scale);
        mMenuBounds[0].offset(480 * scale + dx, 450 * scale + dy);
        
        // Les deco
        // Le bouton sonore
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.musique_on, opt);
        mSoundBounds = new RectF(0.0f, 0.0f, opt.outWidth * scale, opt.outHeight * scale);
        mSoundBounds.offset(70 * scale + dx, 720 * scale + dy);
        // Le chien
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.chien_menu, opt);
        mDogBounds = new RectF(0.0f, 0.0f, opt.outWidth * scale, opt.outHeight * scale);
        mDogBounds.offset(2 * dx + 460 * scale, 2 * dy + 700 * scale);
        // L'eau
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.eau_menu, opt);
        mWaterBounds = new RectF(0.0f, 0.0f, opt.outWidth * scale, opt.outHeight * scale);
        // The water keeps its bottom edge on the bottom of the screen.
        mWaterBounds.offset(50 * scale + dx, mParent.getActualHeight() - mWaterBounds.bottom);
        // Les papillons
        BitmapFactory.decodeResource(mParent.getResources(), R.drawable.papillon_01_a, opt);
        // Only the first butterfly image is measured, so all insects take its size scaled by a
        // random factor f in [0.2, 0.8).
        for(int i = 0; i < mBFlys.length; i++) {
            final float f = (float)Math.random() * 0.6f + 0.2f;
            final RectF bounds = new RectF(0.0f, 0.0f, opt.outWidth * scale * f, opt.outHeight * scale * f);
            // The random offset lies in [size, screen - size) on each axis: for an 800-pixel width
            // and a 40-pixel-wide insect, x falls in [40, 760).
            bounds.offset((float)Math.random() * (mParent.getActualWidth() - 2 * bounds.right) + bounds.right, (float)Math.random() * (mParent.getActualHeight() - 2 * bounds.bottom) + bounds.bottom);
            mBFlys[i].setArea(bounds);
        }
    }
    
    /**
     * Allocates the background bitmap without painting it; the painting is deferred to redraw in
     * the next doDraw.
     */
    @Override
    public void load() {
        // Création du fond fixe
        mStaticBackground = Bitmap.createBitmap(mParent.getActualWidth(), mParent.getActualHeight(), Bitmap.Config.RGB_565);
        // Chargement des images des boutons
        mMenuImg = new Bitmap[] {
                mParent.loadBitmap(R.drawable.bouton_lettres),
                mParent.loadBitmap(R.drawable.bouton_chiffres),
                mParent.loadBitmap(R.drawable.bouton_fleurs),
        };
        // Chargement de l'image du bouton pour les plus de jeu
        mMoreImg = mParent.loadBitmap(R.drawable.plusdejeux);
        // Chargement des images du bouton musique
        mSoundOnImg = mParent.loadBitmap(R.drawable.musique_on);
        mSoundOffImg = mParent.loadBitmap(R.drawable.musique_off);
        // Chargement de l'image de la décoration (eau)
        mDecoWaterImg = mParent.loadBitmap(R.drawable.eau_menu);
        // Chargement de l'image de la décoration (chien)
        mDecoDogImg = mParent.loadBitmap(R.drawable.chien_menu);
        // Chargement du son
        mDogSnd = SoundManager.load(mParent.getContext(), R.raw.chien);
        // Chargement des images pour la décoration (papillon)
        mDecoBFly = new Bitmap[] {
                mParent.loadBitmap(R.drawable.papillon_01_a),
                mParent.loadBitmap(R.drawable.papillon_01_b),
                mParent.loadBitmap(R.drawable.papillon_02_a),
                mParent.loadBitmap(R.drawable.papillon_02_b),
                mParent.loadBitmap(R.drawable.papillon_03_a),
                mParent.loadBitmap(R.drawable.papillon_03_b),
                mParent.loadBitmap(R.drawable.papillon_04_a),
                mParent.loadBitmap(R.drawable.papillon_04_b),
                mParent.loadBitmap(R.drawable.papillon_05_a),
                mParent.loadBitmap(R.drawable.papillon_05_b),
        };
        // Il faudra redessiner l'écran (animations juste après la fin du chargement)
        mRedrawNeeded = true;
    }

    /**
     * Entry timing, relative to the end of the transition: mode buttons grow from their centers
     * over 3 s at once, the dog slides in at +1 s for 1 s, the sound button and water start at +3
     * s, and the more-games button at +4 s.
     */
    private void initAnimation() {
        // Les animations des boutons
        mMenuAnimation = new Animation[3];
        for(int i = 0; i < mMenuAnimation.length; i++) {
            // The pivot is given in absolute pixels at the button's center, so the button grows
            // out from its middle rather than its corner.
            Animation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, mMenuBounds[i].centerX(), mMenuBounds[i].centerY());
            anim.setStartOffset(mParent.getTransitionDuration());
            anim.setDuration(3000);
            anim.initialize(0, 0, 0, 0);
            mMenuAnimation[i] = anim;
        }
        // L'animation du bouton de musique
        mSoundAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, mSoundBounds.centerX(), mSoundBounds.centerY());
        mSoundAnimation.setStartOffset(3000 + mParent.getTransitionDuration());
        mSoundAnimation.setDuration(3000);
        mSoundAnimation.initialize(0, 0, 0, 0);
        // L'animation du bouton les plus de jeu
        mMoreAnimation = new TranslateAnimation(0.0f, 0.0f, mMoreBounds.height(), 0.0f);
        // Begins one button height lower and slides up into place.
        mMoreAnimation.setStartOffset(4000 + mParent.getTransitionDuration());
        mMoreAnimation.setDuration(3000);
        mMoreAnimation.initialize(0, 0, 0, 0);
        // L'animation du chien (et le son)
        mDogAnimation = new TranslateAnimation(mParent.getActualWidth() - mDogBounds.left, 0, 0, 0);
        // The starting x offset of width - left puts the dog's left edge on the screen's right
        // edge, e.g. width 800 and left 500 give an offset of 300.
        mDogAnimation.setStartOffset(1000 + mParent.getTransitionDuration());
        mDogAnimation.setDuration(1000);
        mDogAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Fires when the slide actually begins after its start offset, so the bark matches
                // the movement.
                SoundManager.play(mDogSnd);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        mDogAnimation.initialize(0, 0, 0, 0);
        // L'animation de l'eau
        mWaterAnimation = new TranslateAnimation(0.0f, 0.0f, mParent.getActualHeight() - mWaterBounds.top, 0.0f);
        // The starting offset of height - top puts the water's top edge at the bottom of the
        // screen, so it rises into view.
        mWaterAnimation.setStartOffset(3000 + mParent.getTransitionDuration());
        mWaterAnimation.setDuration(1000);
        mWaterAnimation.initialize(0, 0, 0, 0);
    }

    /**
     * The full background image is decoded only long enough to be scaled into mStaticBackground
     * and is then recycled. The animations are rebuilt here so that their timing starts at the
     * first frame that samples them.
     */
    private void redraw() {
        // Dessin du fond fixe
        Canvas canvas = new Canvas(mStaticBackground);
        final Bitmap bmp = mParent.loadBitmap(R.drawable.fond_menu_ipad);
        canvas.drawBitmap(bmp, null, new Rect(0, 0, mParent.getActualWidth(), mParent.getActualHeight()), mParent.mPaint);
        bmp.recycle();
        // Initialise les animations
        initAnimation();
        // On a redessiné
        mRedrawNeeded = false;
    }
    
    /**
     * Drawing order sets the stacking: background, water, butterflies, dog, mode buttons, sound
     * button, then the more-games button on top.
     */
    @Override
    public void doDraw(Canvas canvas) {
        if(mRedrawNeeded) {
            redraw();
        }

        // Dessin du fond fixe
        canvas.drawBitmap(mStaticBackground, 0.0f, 0.0f, mParent.mPaint);
        
        final long animTime = AnimationUtils.currentAnimationTimeMillis();
        int sc;
        
        // dessine et anime l'eau
        sc = canvas.save();
        // Once the rise has ended, the water switches to an endless 1 s bob of 50 * scale pixels
        // down and back. It starts at offset 0, where the rise stopped, so there is no jump.
        if(mWaterAnimation.hasEnded()) {
            Animation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, 50 * mParent.getScale());
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(1000);
            anim.initialize(0, 0, 0, 0);
            mWaterAnimation = anim;
        }
        mWaterAnimation.getTransformation(animTime, mTransformation);
        canvas.concat(mTransformation.getMatrix());
        canvas.drawBitmap(mDecoWaterImg, null, mWaterBounds, mParent.mPaint);
        canvas.restoreToCount(sc);

        // dessine et anime les papillons
        for(int i = 0; i < mBFlys.length; i++) {
            mBFlys[i].doDraw(canvas);
        }

        // dessine et anime le chien
        sc = canvas.save();
        // After any dog animation ends, a hop of 20 * scale pixels up is scheduled. Its end
        // listener installs a 500 ms descent, and when that ends this branch schedules the next
        // hop, so the cycle repeats.
        if(mDogAnimation.hasEnded()) {
            Animation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -20 * mParent.getScale());
            // Waits between 5000 and 7999 ms before hopping; during the wait the transformation is
            // the identity, so the dog stays at rest.
            anim.setStartOffset((long)(Math.random() * 3000.0) + 5000);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation anim = new TranslateAnimation(0.0f, 0.0f, -20 * mParent.getScale(), 0.0f);
                    anim.setDuration(500);
                    anim.initialize(0, 0, 0, 0);
                    mDogAnimation = anim;
                }
            });
            anim.initialize(0, 0, 0, 0);
            mDogAnimation = anim;
        }
        mDogAnimation.getTransformation(animTime, mTransformation);
        canvas.concat(mTransformation.getMatrix());
        canvas.drawBitmap(mDecoDogImg, null, mDogBounds, mParent.mPaint);
        canvas.restoreToCount(sc);
        
        // dessine et anime les boutons
        for(int i = 0; i < mMenuImg.length; i++) {
            // Each button is drawn through its own animation matrix; before its start offset the
            // scale is 0, so the button is not visible yet.
            sc = canvas.save();
            mMenuAnimation[i].getTransformation(animTime, mTransformation);
            canvas.concat(mTransformation.getMatrix());
            canvas.drawBitmap(mMenuImg[i], null, mMenuBounds[i], mParent.mPaint);
            canvas.restoreToCount(sc);
        }
        
        // Dessine et anime le bouton du son
        sc = canvas.save();
        mSoundAnimation.getTransformation(animTime, mTransformation);
        canvas.concat(mTransformation.getMatrix());
        // The image is chosen on every frame, so a toggle shows on the next draw.
        canvas.drawBitmap(mSound ? mSoundOnImg : mSoundOffImg, null, mSoundBounds, mParent.mPaint);
        canvas.restoreToCount(sc);
        
        // Dessine et anime les boutons plus de jeu
        sc = canvas.save();
        mMoreAnimation.getTransformation(animTime, mTransformation);
        canvas.concat(mTransformation.getMatrix());
        canvas.drawBitmap(mMoreImg, null, mMoreBounds, mParent.mPaint);
        canvas.restoreToCount(sc);
    }

    /**
     * Only ACTION_DOWN is handled, and the hit tests use the static bounds, so a button responds
     * even while its animation still hides it. A tap is checked against the mode buttons first,
     * then more-games, then sound, and the first match consumes it even when no listener is set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            final float x = event.getX();
            final float y = event.getY();
            // test sur les boutons
            for(int i = 0; i < mMenuBounds.length; i++) {
                if(mMenuBounds[i].contains(x, y)) {
                    if(mListener != null) {
                        mListener.onButtonPressed(i);
                    }
                    return true;
                }
            }
            // test sur le bouton de plus de jeu
            if(mMoreBounds.contains(x, y)) {
                if(mListener != null) {
                    mListener.onButtonPressed(-1);
                }
                return true;
            }
            // test sur le bouton de son
            if(mSoundBounds.contains(x, y)) {
                setSound(!mSound);
                return true;
            }
        }
        return false;
    }
    
    public boolean getSound() {
        return mSound;
    }
    
    /**
     * Besides storing the flag, this pauses or resumes the music through SoundManager, so the icon
     * and the audio change together.
     */
    public void setSound(boolean sound) {
        mSound = sound;
        if(mSound) {
            SoundManager.resumeMusic();
        } else {
            SoundManager.pauseMusic();
        }
    }

    /**
     * The null checks let each bitmap be released at most once and skip those never loaded. Bounds
     * and animations are kept, and the next load flags a redraw that rebuilds the background.
     */
    @Override
    public void unload() {
        SoundManager.unload(mDogSnd);
        // toutes les images chargées sont libérées
        if(mStaticBackground != null) {
            mStaticBackground.recycle();
            mStaticBackground = null;
        }
        if(mMenuImg != null) {
            for(Bitmap b : mMenuImg) {
                b.recycle();
            }
            mMenuImg = null;
        }
        if(mMoreImg != null) {
            mMoreImg.recycle();
            mMoreImg = null;
        }
        if(mSoundOnImg != null) {
            mSoundOnImg.recycle();
            mSoundOnImg = null;
        }
        if(mSoundOffImg != null) {
            mSoundOffImg.recycle();
            mSoundOffImg = null;
        }
        if(mDecoDogImg != null) {
            mDecoDogImg.recycle();
            mDecoDogImg = null;
        }
        if(mDecoWaterImg != null) {
            mDecoWaterImg.recycle();
            mDecoWaterImg = null;
        }
        if(mDecoBFly != null) {
            for(Bitmap b : mDecoBFly) {
                b.recycle();
            }
            mDecoBFly = null;
        }
    }
}
