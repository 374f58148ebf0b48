/*
 * Robolectric tests with native graphics drive the library through its public calls: the screen
 * switchers, the shake handler and the market routing of MyFirstActivity. Switcher tests put
 * ColourScreen instances into the switcher by reflection, show it through Device, let time pass,
 * then read a pixel of the drawn frame and count which screen took a touch. Market tests build
 * MarketActivity for one market and read the intents, toasts, broadcasts and web view state it
 * leaves in Robolectric's shadows. Each switcher loop ends with surfaceDestroyed on the switcher
 * it used.
 */
package com.brarezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarezo.library.MyFirstActivity.Market;
import com.brarezo.netgardenlite.Device;

/**
 * The library's parts, each as a caller uses them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest
{
    /**
     * Fully opaque colours, so a pixel read from a frame can be compared exactly.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    /** A screen of one colour that counts its touches. */
    static class ColourScreen implements Screen
    {
        final int mColour;
        /**
         * Counts touches so a test can tell which of two screens received a press.
         */
        int mTouches;

        ColourScreen(int colour)
        {
            mColour = colour;
        }

        public void load() {}
        public void unload() {}
        public void init() {}
        public boolean back() { return true; }

        public boolean onTouchEvent(MotionEvent e)
        {
            mTouches++;
            // Always claims the touch, so a true from the switcher's onTouchEvent can come from
            // this screen.
            return true;
        }

        public void doDraw(Canvas canvas)
        {
            // Fills the whole canvas, so any pixel of a frame tells which screen drew it.
            canvas.drawColor(mColour);
        }
    }

    /** Puts a switcher full screen over its screens and starts its drawing. */
    private static Device.ScreenHolder show(SurfaceView switcher, Screen... screens) throws Exception
    {
        // getField finds only public fields, so each switcher class must expose mScreens; the
        // screens are set before the view is attached.
        switcher.getClass().getField("mScreens").set(switcher, screens);
        Robolectric.setupActivity(Activity.class).setContentView(switcher);
        // Runs the work queued on the main looper so the view is attached before Device.show.
        shadowOf(Looper.getMainLooper()).idle();
        // The returned holder gives frame(), the bitmap the pixel checks read.
        Device.ScreenHolder holder = Device.show(switcher);
        Device.run(500);
        return holder;
    }

    private static boolean touch(SurfaceView switcher)
    {
        // A press at (10, 10), with down and event times 0; its result tells whether any screen
        // took it.
        return switcher.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void eachSwitcherEndsOnTheNewScreen() throws Exception
    {
        Context context = Robolectric.setupActivity(Activity.class);
        // Transition images from the app's resources, used by the first two curtains.
        int left = com.brarezo.netgardenlite.R.drawable.transition_gauche_ipad;
        int right = com.brarezo.netgardenlite.R.drawable.transition_droite_ipad;
        ScreenSwitcherCurtain curtain = new ScreenSwitcherCurtain(context);
        curtain.setTransitionImages(left, right);
        ScreenSwitcherCurtainOld curtainOld = new ScreenSwitcherCurtainOld(context);
        curtainOld.mTransLeftResId = left;
        curtainOld.mTransRightResId = right;

        // Curtains without images switch too
        SurfaceView[] switchers = { curtain, curtainOld, new ScreenSwitcherSlideOld(context), new ScreenSwitcherSlide(context),
                new ScreenSwitcherCurtain(context), new ScreenSwitcherCurtainOld(context) };
        for (SurfaceView switcher : switchers)
        {
            ColourScreen red = new ColourScreen(RED), blue = new ColourScreen(BLUE);
            Device.ScreenHolder holder = show(switcher, red, blue);
            // Reflection calls switchScreen on each switcher class by name, since the array's
            // element type is SurfaceView.
            switcher.getClass().getMethod("switchScreen", int.class).invoke(switcher, 1);
            Device.run(100);
            // 100 ms in, the transition is still running and the press must be refused.
            assertFalse(touch(switcher));
            Device.run(3000);
            String name = switcher.getClass().getSimpleName();
            // The centre of a 768 by 1024 frame must show the new screen.
            assertEquals(name, BLUE, holder.frame().getPixel(384, 512));
            assertTrue(name, touch(switcher));
            // The one press reached the new screen only, none the old one.
            assertEquals(name, 1, blue.mTouches);
            assertEquals(name, 0, red.mTouches);
            ((SurfaceHolder.Callback) switcher).surfaceDestroyed(null);
        }
    }

    @Test
    public void curtainsEndOnTheNewScreenAfterAStall() throws Exception
    {
        Context context = Robolectric.setupActivity(Activity.class);
        for (SurfaceView switcher : new SurfaceView[] { new ScreenSwitcherCurtain(context), new ScreenSwitcherCurtainOld(context) })
        {
            ColourScreen red = new ColourScreen(RED), blue = new ColourScreen(BLUE);
            show(switcher, red, blue);
            switcher.getClass().getMethod("switchScreen", int.class).invoke(switcher, 1);
            Device.run(100);
            // No frame is drawn in the second half
            ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
            Device.run(100);
            // One more short run must still land on the new screen and pass it the press.
            assertTrue(touch(switcher));
            assertEquals(switcher.getClass().getSimpleName(), 1, blue.mTouches);
            ((SurfaceHolder.Callback) switcher).surfaceDestroyed(null);
        }
    }

    @Test
    public void curtainsOpenTheWayTheyClosed() throws Exception
    {
        ScreenSwitcherCurtain curtain = new ScreenSwitcherCurtain(Robolectric.setupActivity(Activity.class));
        curtain.setTransitionImages(com.brarezo.netgardenlite.R.drawable.transition_gauche_ipad,
                com.brarezo.netgardenlite.R.drawable.transition_droite_ipad);
        show(curtain, new ColourScreen(RED));
        // Drawing is stopped first, so the frames below are drawn only by the test's own calls.
        curtain.surfaceDestroyed(null);
        // onAnimationDraw draws from mStaticScreen, so the test gives it a blank screen of the
        // frame's size.
        curtain.mStaticScreen = Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888);
        Bitmap closing = Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888);
        Bitmap opening = Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888);
        // Progress 0.25 and 0.75 stand equally far from the midpoint; equal pixels mean the
        // curtains open along the path they closed on.
        curtain.onAnimationDraw(new Canvas(closing), 0.25f);
        curtain.onAnimationDraw(new Canvas(opening), 0.75f);
        assertTrue(closing.sameAs(opening));
    }

    @Test
    public void slideGoesLeftAndRight() throws Exception
    {
        Context context = Robolectric.setupActivity(Activity.class);
        SurfaceView[] switchers = { new ScreenSwitcherSlide(context), new ScreenSwitcherSlideOld(context) };
        for (SurfaceView switcher : switchers)
        {
            Device.ScreenHolder holder = show(switcher, new ColourScreen(RED), new ColourScreen(BLUE));
            // Right: the new screen comes in from the left
            switcher.getClass().getMethod("switchScreen", int.class, int.class).invoke(switcher, 1, ScreenSwitcherSlide.SLIDE_RIGHT);
            Device.run(500);
            assertEquals(BLUE, holder.frame().getPixel(50, 512));
            assertEquals(RED, holder.frame().getPixel(718, 512));
            Device.run(3000);
            // Left: the new screen comes in from the right
            switcher.getClass().getMethod("switchScreen", int.class, int.class).invoke(switcher, 0, ScreenSwitcherSlide.SLIDE_LEFT);
            Device.run(500);
            assertEquals(BLUE, holder.frame().getPixel(50, 512));
            assertEquals(RED, holder.frame().getPixel(718, 512));
            ((SurfaceHolder.Callback) switcher).surfaceDestroyed(null);
        }
    }

    private static void jolt(SensorManager manager, Sensor sensor, float x) throws Exception
    {
        // Both the real clock and the shadow clock move 120 ms before each event.
        Thread.sleep(120);
        ShadowSystemClock.advanceBy(Duration.ofMillis(120));
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] { x, 0, 0 }).build());
    }

    @Test
    public void shakeIsReportedAfterThreeJolts() throws Exception
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        final int[] shakes = new int[1];
        ShakeHandler handler = new ShakeHandler()
        {
            protected void onShake()
            {
                shakes[0]++;
            }
        };
        // Without an accelerometer the device refuses the listener
        shadowOf(manager).setForceListenersToFail(true);
        try
        {
            handler.resume(activity);
            fail("no accelerometer");
        }
        catch (UnsupportedOperationException e)
        {
        }

        shadowOf(manager).setForceListenersToFail(false);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        handler.resume(activity);
        // Steps of 1 between readings on the x axis are too small to count as jolts.
        for (int x = 0; x < 6; x++)
            jolt(manager, accelerometer, x);
        assertEquals(0, shakes[0]);
        // A swing to 20 and back to 0 is not yet a shake.
        jolt(manager, accelerometer, 20);
        jolt(manager, accelerometer, 0);
        assertEquals(0, shakes[0]);
        // The third swing of 20 completes the shake, reported once.
        jolt(manager, accelerometer, 20);
        assertEquals(1, shakes[0]);

        handler.pause(activity);
        // pause unregisters the handler from the sensor manager.
        assertFalse(shadowOf(manager).hasListener(handler));
    }

    /** A caller of the library that picks its market. */
    public static class MarketActivity extends MyFirstActivity
    {
        /**
         * Static because Robolectric builds the activity itself; open sets it before each build.
         */
        static Market sMarket;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Set after super.onCreate so the market and the single red screen replace whatever
            // onCreate set up.
            mMarket = sMarket;
            mSwitcher.mScreens = new Screen[] { new ColourScreen(RED) };
        }
    }

    private static MarketActivity open(Market market)
    {
        MarketActivity.sMarket = market;
        // setup takes the activity through its start-up callbacks before the test calls it.
        return Robolectric.buildActivity(MarketActivity.class).setup().get();
    }

    private static String opened(Activity activity)
    {
        // getNextStartedActivity consumes the started intent, so each call checks the next one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void browserMarketsOpenTheirPages()
    {
        // Each row holds a market, the page showMoreGames must open, and the page showFullVersion
        // must open for the item "app".
        Object[][] routes = {
            { Market.Amazon, "http://studio.example/amazon/", "http://www.amazon.com/gp/mas/dl/android?p=app" },
            { Market.Cisco, "http://studio.example/cisco/", "http://studio.example/cisco/" },
            { Market.Blackberry, "http://appworld.blackberry.com/webstore/content/88777/", "http://appworld.blackberry.com/webstore/content/0/" },
            { Market.Samsung, "http://studio.example/android/", "http://studio.example/android/" },
        };
        for (Object[] route : routes)
        {
            MarketActivity activity = open((Market) route[0]);
            activity.showMoreGames();
            assertEquals(route[1], opened(activity));
            activity.showFullVersion("app");
            assertEquals(route[2], opened(activity));
        }
    }

    @Test
    public void androidMarketGoesToTheStoreApp()
    {
        MarketActivity activity = open(Market.Android);
        activity.showMoreGames();
        assertEquals("http://studio.example/android/", opened(activity));
        activity.showFullVersion("app");
        // Without a store app to resolve the store intent, a toast is shown and no activity
        // starts.
        assertEquals(activity.getString(R.string.marketNotFound), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.store";
        store.activityInfo.name = "Store";
        // Registering a handler for the store intent lets showFullVersion start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=app")), store);
        activity.showFullVersion("app");
        assertEquals("market://details?id=app", opened(activity));

        WebView web = activity.findViewById(R.id.web);
        // The web view's client intercepts a web store link and opens the same item through the
        // store's own scheme.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://market.android.com/details?id=app"));
        assertEquals("market://details?id=app", opened(activity));
    }

    @Test
    public void fuhuShowsThePanel()
    {
        MarketActivity activity = open(Market.Fuhu);
        activity.showMoreGames();
        // Runs the queued main-looper work so the panel's visibility is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more).getVisibility());
        WebView web = activity.findViewById(R.id.web);
        assertEquals("http://studio.example/fuhu/", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A store link is intercepted, while a page of the studio's own site loads in the web
        // view.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://market.android.com/details?id=app"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://studio.example/other/"));
        activity.showFullVersion("full");
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Two broadcasts: the first from the intercepted store link with id "app", the second from
        // showFullVersion with id "full".
        assertEquals(2, broadcasts.size());
        assertEquals("com.fuhu.fkappzone.SHOWAPP", broadcasts.get(0).getAction());
        assertEquals("app", broadcasts.get(0).getStringExtra("id"));
        assertEquals("full", broadcasts.get(1).getStringExtra("id"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The back key, while the panel is shown, hides it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.more).getVisibility());
    }
}
