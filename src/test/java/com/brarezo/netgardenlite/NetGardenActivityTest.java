/*
 * Drives NetGardenActivity through Device to check what the menus do: moving between the intro,
 * mode and level screens, saved progress, music state, outside links, the store and the guarded
 * unlock. Screens are reached by tapping the middle of bounds read from their fields, then running
 * the clock 3 s so each switch finishes before the next check. Links and store visits are read as
 * the VIEW intents the activity starts, messages as toasts and dialogs. The purchase path is
 * followed in the BillingTransactions log, where the billing service answers each purchase request
 * with a CANCELED item.
 */
package com.brarezo.netgardenlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

/**
 * The menus' jobs, through NetGardenActivity as it joins the screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetGardenActivityTest
{
    private static final int INTRO = 0, MODE = 1, LEVEL = 2;

    private Device mDevice;

    @After
    public void close()
    {
        // Tests that close a device themselves, or never make one, would otherwise be closed twice
        // or fail on null.
        if (mDevice != null && !mDevice.mActivity.isDestroyed())
            mDevice.close();
    }

    /** Start on the intro leads to the mode menu. */
    private void modeMenu() throws Exception
    {
        mDevice.tap(mDevice.screen(INTRO), "mStartBounds");
        Device.run(3000);
    }

    /** From the intro to the level menu of a mode. */
    private void levelMenu(int mode) throws Exception
    {
        modeMenu();
        mDevice.tap(mDevice.screen(MODE), "mMenuBounds", mode);
        Device.run(3000);
    }

    private String nextStartedUrl()
    {
        // Takes the next started intent off the queue, so each call sees a later one.
        Intent intent = shadowOf(mDevice.mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void launchShowsIntroAndStartsMusic() throws Exception
    {
        mDevice = new Device();
        assertEquals("IntroScreen", mDevice.current());
        assertTrue(Device.music().isPlaying());
    }

    @Test
    public void startLeadsToModeMenu() throws Exception
    {
        mDevice = new Device();
        modeMenu();
        assertEquals("ModeSelectScreen", mDevice.current());
    }

    @Test
    public void eachModeShowsItsSavedProgress() throws Exception
    {
        mDevice = new Device();
        // The digits score is written after launch but before the level menu opens, so the menu
        // must read progress when it opens.
        mDevice.mActivity.getPreferences(0).edit().putInt("HISCORE_DIGITS_0", 2).commit();
        // Letters: level 2 is still locked
        levelMenu(0);
        assertEquals("LevelSelectScreen", mDevice.current());
        // Button 1 is the second level; with no letters score it stays locked and the tap leaves
        // the menu in place.
        mDevice.tap(mDevice.screen(LEVEL), "mButBounds", 1);
        Device.run(3000);
        assertEquals("LevelSelectScreen", mDevice.current());
        // Digits: level 1 is done, so level 2 is playable
        mDevice.back();
        Device.run(3000);
        mDevice.tap(mDevice.screen(MODE), "mMenuBounds", 1);
        Device.run(3000);
        mDevice.tap(mDevice.screen(LEVEL), "mButBounds", 1);
        Device.run(3000);
        assertEquals("NetGameScreen", mDevice.current());
    }

    private int musicButton(int image)
    {
        // A pixel near the corner of the drawable, which the test expects to match the frame pixel
        // at 75,725.
        return BitmapFactory.decodeResource(mDevice.mActivity.getResources(), image).getPixel(5, 5);
    }

    @Test
    public void musicButtonIsKeptAfterRestart() throws Exception
    {
        mDevice = new Device();
        modeMenu();
        // The button shows the music's state once it has grown in
        Device.run(5000);
        assertEquals(musicButton(R.drawable.musique_on), mDevice.frame().getPixel(75, 725));
        mDevice.tap(mDevice.screen(MODE), "mSoundBounds");
        // Music stops at once on the tap, while the button's new image needs a frame, hence the
        // short run.
        assertFalse(Device.music().isPlaying());
        Device.run(100);
        assertEquals(musicButton(R.drawable.musique_off), mDevice.frame().getPixel(75, 725));
        mDevice.tap(mDevice.screen(MODE), "mSoundBounds");
        assertTrue(Device.music().isPlaying());
        // A third tap leaves music off before closing, and the fresh launch must keep it off.
        mDevice.tap(mDevice.screen(MODE), "mSoundBounds");
        mDevice.close();

        mDevice = new Device();
        assertFalse(Device.music().isPlaying());
    }

    @Test
    public void moreGamesOpensStudioPage() throws Exception
    {
        mDevice = new Device();
        modeMenu();
        mDevice.tap(mDevice.screen(MODE), "mMoreBounds");
        assertEquals("http://studio.example/android/", nextStartedUrl());
    }

    @Test
    public void fullVersionLevelLeadsToStore() throws Exception
    {
        mDevice = new Device();
        levelMenu(2);
        // Buttons 3 and 5 of the third mode lead to the store; with no app able to take the store
        // intent, the activity shows the not-found toast and starts nothing.
        mDevice.tap(mDevice.screen(LEVEL), "mButBounds", 3);
        assertEquals(mDevice.mActivity.getString(R.string.marketNotFound), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mDevice.mActivity).getNextStartedActivity());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brarezo.netgarden"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.store";
        info.activityInfo.name = "Store";
        // The registered intent must match the one the activity builds for the store to resolve.
        shadowOf(mDevice.mActivity.getPackageManager()).addResolveInfoForIntent(store, info);
        mDevice.tap(mDevice.screen(LEVEL), "mButBounds", 5);
        assertEquals("market://details?id=com.brarezo.netgarden", nextStartedUrl());
    }

    @Test
    public void backReturnsToModeMenuThenFinishesOnIntro() throws Exception
    {
        mDevice = new Device();
        levelMenu(0);
        mDevice.tap(mDevice.screen(LEVEL), "mBackBounds");
        Device.run(3000);
        assertEquals("ModeSelectScreen", mDevice.current());
        mDevice.tap(mDevice.screen(MODE), "mMenuBounds", 0);
        Device.run(3000);
        // The back key on a level menu goes to the mode menu rather than closing the activity.
        mDevice.back();
        Device.run(3000);
        assertEquals("ModeSelectScreen", mDevice.current());
        assertFalse(mDevice.mActivity.isFinishing());

        mDevice.close();
        mDevice = new Device();
        // On the intro, back finishes the activity at once, with no clock run.
        mDevice.back();
        assertTrue(mDevice.mActivity.isFinishing());
    }

    @Test
    public void pauseAndResumeStopAndRestartMusic() throws Exception
    {
        mDevice = new Device();
        mDevice.mController.pause();
        // Pause must stop the music and resume start it again, each without running the clock.
        assertFalse(Device.music().isPlaying());
        mDevice.mController.resume();
        assertTrue(Device.music().isPlaying());
    }

    private AlertDialog answer(String text)
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper, such as the toast and the billing
        // answers posted through the observer's handler.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void parentalQuestionGuardsTheUnlock() throws Exception
    {
        mDevice = new Device();
        mDevice.mActivity.unlock();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mDevice.mActivity.getString(R.string.parental_control_question), shadowOf(dialog).getMessage().toString());

        // A wrong answer shows a toast and leaves no lvlunlock entry in the log.
        answer("12");
        assertEquals(mDevice.mActivity.getString(R.string.parental_control_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowLog.getLogsForTag("BillingTransactions").toString().contains("lvlunlock"));

        mDevice.mActivity.unlock();
        answer(mDevice.mActivity.getString(R.string.parental_control_answer));
        String log = ShadowLog.getLogsForTag("BillingTransactions").toString();
        // The right answer requests lvlunlock; the service answers it as unavailable and CANCELED,
        // which the log records, and nothing is bought.
        assertTrue(log, log.contains("itemId: lvlunlock CANCELED"));
        assertFalse(log, log.contains("PURCHASED"));
    }

    @Test
    public void noBillingAnswerShowsCannotConnectWithHelp()
    {
        // Only create() runs, so the activity is never started or resumed before unlock; the test
        // expects the cannot-connect dialog in that state.
        NetGardenActivity activity = Robolectric.buildActivity(NetGardenActivity.class).create().get();
        activity.unlock();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.cannot_connect_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://studio.example/help/en_us/", intent.getDataString());
    }

    @Test
    public void libraryIdsAreTheGeneratedOnes() throws Exception
    {
        // Each nested class of the library's R, except drawable, must match the app's R: every
        // field of the same name must hold the same int.
        for (Class<?> type : com.brarezo.library.R.class.getClasses())
        {
            if (type.getSimpleName().equals("drawable"))
                continue;
            for (Field field : type.getFields())
            {
                // Nested classes are loaded by their binary name with '$'; a class or field
                // missing from the app's R throws and fails the test.
                Class<?> generated = Class.forName(R.class.getName() + "$" + type.getSimpleName());
                if (!field.getName().equals("main_slide"))
                    assertEquals(field.getName(), field.getInt(null), generated.getField(field.getName()).getInt(null));
            }
        }
    }
}
