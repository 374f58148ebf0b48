/*
 * Plays a level through the device's menus by tapping each grid tile until solved, then checks the
 * board's rules on NetGameScreen objects built with no switcher. Those objects are driven through
 * their fields: mLinks holds each tile's link bits, mTurns its quarter turns away from solved,
 * mArrival which tiles are arrivals, and mWatered what the water reaches after each turn. A
 * listener records the ids the screen reports, so a test can count wins and read their stars.
 */
package com.brarezo.netgardenlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.brarezo.library.NavigationListener;

/**
 * The game: a level played from the menus, then the rules that it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetGameTest
{
    /**
     * Every id passed to the listener, in order; the win tests read them as star counts.
     */
    private final List<Integer> mResults = new ArrayList<Integer>();

    private NetGameScreen game()
    {
        NetGameScreen game = new NetGameScreen(null);
        game.setListener(new NavigationListener()
        {
            public void onButtonPressed(int id)
            {
                mResults.add(id);
            }

            public boolean onBack()
            {
                return false;
            }
        });
        return game;
    }

    /** Turns every tile back to its solved position. */
    private static void solve(NetGameScreen game)
    {
        // The loop ends because each turn moves mTurns[c] on by one and wraps it back to 0 after
        // four.
        for (int c = 0; c < game.mTurns.length; c++)
            while (game.mTurns[c] != 0)
                game.turn(c);
    }

    @Test
    public void levelIsPlayedFromTheMenus() throws Exception
    {
        Device device = new Device();
        device.tap(device.screen(0), "mStartBounds");
        Device.run(3000);
        device.tap(device.screen(1), "mMenuBounds", 0);
        Device.run(3000);
        device.tap(device.screen(2), "mButBounds", 0);
        Device.run(3000);
        assertEquals("NetGameScreen", device.current());

        NetGameScreen game = (NetGameScreen) device.screen(3);
        Field f = NetGameScreen.class.getDeclaredField("mGridBounds");
        f.setAccessible(true);
        RectF grid = (RectF) f.get(game);
        float tile = grid.width() / game.mSize;
        // A tile at mTurns[c] needs (4 - mTurns[c]) % 4 more quarter turns: 1 needs 3 taps, 0
        // needs none. Cell c sits at column c % mSize and row c / mSize, so with mSize 3, cell 5
        // is tapped at column 2, row 1, in the middle of its tile.
        for (int c = 0; c < game.mTurns.length; c++)
            for (int t = (4 - game.mTurns[c]) % 4; t > 0; t--)
                device.tap(grid.left + (c % game.mSize + 0.5f) * tile, grid.top + (c / game.mSize + 0.5f) * tile);
        Device.run(1000);

        // The win panel shows, and the stars are saved
        Bitmap panel = device.mSwitcher.loadBitmap(R.drawable.panneau_gagne);
        // The win panel is expected to cover the middle of the screen, so its centre pixel must
        // match the drawable's.
        int middle = device.frame().getPixel(device.mSwitcher.getActualWidth() / 2, device.mSwitcher.getActualHeight() / 2);
        assertEquals(panel.getPixel(panel.getWidth() / 2, panel.getHeight() / 2), middle);
        // A quick solve of the first letters level stores three stars.
        assertEquals(3, device.mActivity.getPreferences(0).getInt("HISCORE_LETTERS_0", 0));

        // A tap hides the panel over the solved board
        device.tap(device.mSwitcher.getActualWidth() / 2, device.mSwitcher.getActualHeight() / 2);
        Device.run(500);
        assertNotEquals(middle, device.frame().getPixel(device.mSwitcher.getActualWidth() / 2, device.mSwitcher.getActualHeight() / 2));
        assertEquals("NetGameScreen", device.current());

        // Back to the level menu, where the next level is playable
        device.back();
        Device.run(3000);
        assertEquals("LevelSelectScreen", device.current());
        device.tap(device.screen(2), "mButBounds", 1);
        Device.run(3000);
        assertEquals("NetGameScreen", device.current());
        // The screen object at index 3 is reused for the next level, which is 4 tiles a side.
        assertEquals(4, game.mSize);
        device.close();
    }

    /**
     * A 3x3 board: the source in the middle feeds a corner above it, which feeds an arrival at its
     * left, and an arrival below; the arrival at its right points away.
     */
    private NetGameScreen smallBoard(int sourceLinks)
    {
        NetGameScreen game = game();
        game.setLevel(0, 0);
        // Read against the layout above, bit 1 faces up, 2 right, 4 down and 8 left; a link
        // carries water only where two neighbours face each other.
        game.mLinks = new int[] { 2, 12, 0, 0, sourceLinks, 2, 0, 1, 0 };
        game.mTurns = new int[9];
        // -1 marks a tile with no arrival; other values number the arrivals 0 to 2.
        game.mArrival = new int[] { 0, -1, -1, -1, -1, 1, -1, 2, -1 };
        return game;
    }

    private static void turn(NetGameScreen game, int c, int times)
    {
        for (int t = 0; t < times; t++)
            game.turn(c);
    }

    @Test
    public void quarterTurnMovesLinksClockwise()
    {
        NetGameScreen game = smallBoard(5);
        // Tile 7 starts at 1 (up) and each turn doubles the bit, wrapping 8 back to 1.
        int[] expected = { 2, 4, 8, 1 };
        for (int links : expected)
        {
            game.turn(7);
            assertEquals(links, game.links(7));
        }
        game.turn(1);
        // The corner 4|8 turns to 8|1: down becomes left, and left wraps to up.
        assertEquals(1 | 8, game.links(1));
    }

    @Test
    public void waterRunsOnlyWhereEndsMeet()
    {
        NetGameScreen game = smallBoard(5);
        // Two turns take tile 5 from 2 to 8, facing the source, but source 5 has no right link, so
        // tile 5 stays dry.
        turn(game, 5, 2);
        assertTrue(game.mWatered[4] && game.mWatered[1] && game.mWatered[0] && game.mWatered[7]);
        assertFalse(game.mWatered[5]);

        // Turning the corner cuts it off, and the arrival behind it
        game.turn(1);
        assertFalse(game.mWatered[1] || game.mWatered[0]);
        assertTrue(game.mWatered[4] && game.mWatered[7]);
    }

    @Test
    public void winFiresOnceWhenEveryArrivalIsWatered()
    {
        // Source 7 adds a right link; the first turn of tile 1 breaks the corner, so arrival 0 is
        // dry while tile 5 is fed.
        NetGameScreen game = smallBoard(7);
        game.turn(1);
        turn(game, 5, 2);
        assertTrue(game.mWatered[5]);
        assertTrue(mResults.isEmpty());
        // Three more turns bring tile 1 to four in all, back to 12, which waters the last arrival
        // and fires one win.
        turn(game, 1, 3);
        assertEquals(1, mResults.size());
        // After the win, turn refuses to move a tile and returns false, and no second result is
        // recorded.
        assertFalse(game.turn(5));
        assertEquals(2, game.mTurns[5]);
        assertEquals(1, mResults.size());
    }

    @Test
    public void starsFallWithPlayTimeButNotWhilePaused()
    {
        NetGameScreen game = game();
        game.pause();
        game.resume();
        long[] seconds = { 10, 25, 50 };
        for (long s : seconds)
        {
            // Each setLevel must restart the play time, since the rounds do not add up: 10 s gives
            // 3 stars, 25 s gives 2, 50 s gives 1.
            game.setLevel(0, 0);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(s));
            solve(game);
        }
        game.setLevel(0, 0);
        // The 100 s spent between pause and resume do not count, so this solve still earns 3.
        game.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        game.resume();
        solve(game);
        assertEquals(List.of(3, 2, 1, 3), mResults);
    }

    @Test
    public void sameLevelGivesSameUnsolvedBoard()
    {
        NetGameScreen one = game(), two = game();
        one.setLevel(1, 2);
        two.setLevel(1, 2);
        assertArrayEquals(one.mLinks, two.mLinks);
        assertArrayEquals(one.mTurns, two.mTurns);
        assertEquals(25, one.mLinks.length);
        boolean dry = false;
        for (int c = 0; c < 25; c++)
            dry |= one.mArrival[c] >= 0 && !one.mWatered[c];
        assertTrue(dry);
        two.setLevel(1, 1);
        assertEquals(16, two.mLinks.length);
    }

    @Test
    public void eachModeShowsItsKindOfArrival() throws Exception
    {
        Device device = new Device();
        int[][] signs = { { R.drawable.lettres_on_a, R.drawable.lettres_on_z }, { R.drawable.chiffres_on_0, R.drawable.chiffres_on_9 } };
        NetGameScreen game = new NetGameScreen(device.mSwitcher);
        for (int mode = 0; mode < 3; mode++)
        {
            game.setLevel(mode, 0);
            game.load();
            if (mode == 2)
                assertNull(game.mSignsOn);
            else
                for (Bitmap sign : game.mSignsOn)
                {
                    boolean found = false;
                    // Each sign must equal one bitmap whose id lies between the mode's first and
                    // last sign ids.
                    for (int id = signs[mode][0]; id <= signs[mode][1]; id++)
                        found |= sign.sameAs(device.mSwitcher.loadBitmap(id));
                    assertTrue(found);
                }
            game.unload();
        }
        device.close();
    }
}
