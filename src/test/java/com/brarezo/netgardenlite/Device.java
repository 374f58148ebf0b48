package com.brarezo.netgardenlite;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brarezo.library.Screen;
import com.brarezo.library.ScreenSwitcher;
import com.brarezo.library.SoundManager;

/**
 * The device's part under Robolectric: a screen for the surface views, media playback, the clock,
 * and the user's taps and back key. It starts NetGardenActivity as the launcher would.
 */
public class Device
{
    /**
     * A SurfaceView's surface: the drawing thread draws into a screen-sized bitmap, and each frame
     * it posts is what the screen shows.
     */
    @Implements(SurfaceView.class)
    public static class ScreenShadow extends ShadowSurfaceView
    {
        private final ScreenHolder mHolder = new ScreenHolder();

        @Override
        @Implementation
        protected SurfaceHolder getHolder()
        {
            return mHolder;
        }
    }

    public static class ScreenHolder extends ShadowSurfaceView.FakeSurfaceHolder
    {
        private Bitmap mBack;
        private Bitmap mFront;

        @Override
        public Canvas lockCanvas(Rect dirty)
        {
            try
            {
                Thread.sleep(2);
            }
            catch (InterruptedException e)
            {
            }
            return new Canvas(mBack);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas)
        {
            new Canvas(mFront).drawBitmap(mBack, 0, 0, null);
        }

        public synchronized Bitmap frame()
        {
            return mFront.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    public final ActivityController<NetGardenActivity> mController;
    public final NetGardenActivity mActivity;
    public final ScreenSwitcher mSwitcher;

    /**
     * Launches the activity, gives it its screen and lets the intro come up.
     */
    public Device()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        mController = Robolectric.buildActivity(NetGardenActivity.class).setup();
        mActivity = mController.get();
        mSwitcher = mActivity.findViewById(R.id.switcher);
        show(mSwitcher);
        run(3000);
    }

    /**
     * The surface of a laid out view is created, then sized.
     */
    public static ScreenHolder show(SurfaceView view)
    {
        ScreenHolder holder = (ScreenHolder) view.getHolder();
        holder.mBack = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        holder.mFront = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        return holder;
    }

    /**
     * Runs the clock on in steps of 50 ms, each leaving the drawing thread time for a frame.
     */
    public static void run(long ms)
    {
        for (long t = 0; t < ms; t += 50)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(15);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void tap(float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Taps the middle of a screen's bounds, a RectF field or an element of a RectF array.
     */
    public void tap(Screen screen, String field, int... index) throws Exception
    {
        Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        Object bounds = f.get(screen);
        RectF r = (RectF) (index.length > 0 ? ((Object[]) bounds)[index[0]] : bounds);
        tap(r.centerX(), r.centerY());
    }

    public void back()
    {
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    public Screen screen(int index)
    {
        return mSwitcher.mScreens[index];
    }

    /**
     * The name of the current screen, or that the activity has finished.
     */
    public String current()
    {
        return mActivity.isFinishing() ? "finished" : mSwitcher.getCurrentScreen().getClass().getSimpleName();
    }

    /**
     * What the screen shows now.
     */
    public Bitmap frame()
    {
        return ((ScreenHolder) mSwitcher.getHolder()).frame();
    }

    public void save(File file) throws Exception
    {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The music that SoundManager holds.
     */
    public static MediaPlayer music() throws Exception
    {
        Field f = SoundManager.class.getDeclaredField("mCurMusic");
        f.setAccessible(true);
        return (MediaPlayer) f.get(null);
    }

    /**
     * The activity is paused, stopped and destroyed, which ends its drawing thread.
     */
    public void close()
    {
        mController.pause().stop().destroy();
    }
}
