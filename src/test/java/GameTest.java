/*
 * Drives the running game through the emulated phone: each test sets GameCanvas and Actor statics
 * on the game thread to reach its starting point, presses keys and polls fields until a condition
 * holds or a timeout fails it. All tests share one game and may run in any order, so menu and play
 * rebuild the state they need. Player positions are written and read as map pixels shifted by
 * Actor's 8 fraction bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class GameTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Phone.start returns at once when the emulator already runs, so this class shares the
        // game with other test classes in the same JVM.
        Phone.start();
    }

    @Test
    public void startsToTheMainMenu() throws Exception
    {
        // Tests run in any order: a game already past the start goes back to its first screen.
        if(Phone.getInt("screen") > 1)
            game(() ->
            {
                // Unloading, clearing loadStage and going to screen 1 puts the game back at its
                // boot sequence; soundOn is cleared so the check below sees passSplash's select
                // turn it on, not an earlier test's value.
                Phone.call("unloadLevel");
                Phone.set("loadStage", 0);
                Phone.set("soundOn", false);
                Phone.call("setScreen", 1);
            });
        Phone.passSplash();
        assertEquals(Boolean.TRUE, Phone.get("soundOn"));
    }

    @Test
    public void newGameGoesThroughTheDifficultyMenuAndLoading() throws Exception
    {
        menu(1);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(15, 5);
        Phone.press(Phone.DOWN);
        // screensAfter lists each distinct screen from the key press until screen 7, so the string
        // fixes the order 15, 6, 7 with no other screen between.
        assertEquals("15 6 7", screensAfter(Phone.SELECT, 7));
        waitPlayer();
        assertEquals(2, Phone.getInt("difficulty"));
        assertEquals(0, Phone.getInt("levelIndex"));
        assertEquals(((int[])Phone.get("startLives"))[2], Phone.getInt("Actor.lives"));
    }

    @Test
    public void selectLevelLoadsTheChosenLevel() throws Exception
    {
        menu(2);
        pick(1);
        Phone.waitScreen(5, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(15, 5);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(7, 10);
        waitPlayer();
        assertEquals(1, Phone.getInt("levelIndex"));
        // Layer 2 is the collision layer Actor reads; its column count identifies which map was
        // loaded.
        assertEquals(48, ((int[])Phone.get("layerColumns"))[2]);
    }

    @Test
    public void secretCodeListsEveryLevel() throws Exception
    {
        menu(1);
        for(int key : new int[] {55, 57, 55, 57})
            Phone.press(key);
        assertEquals(Boolean.TRUE, Phone.get("secretUnlocked"));
        pick(1);
        Phone.waitScreen(5, 5);
        // One UP must land on index recordCount - 1, which holds only when the list spans every
        // record and not just the one unlocked level.
        Phone.press(Phone.UP);
        assertEquals(Phone.getInt("recordCount") - 1, Phone.getInt("selection"));
    }

    @Test
    public void soundEntryTogglesSound() throws Exception
    {
        menu(1);
        boolean on = (Boolean)Phone.get("soundOn");
        pick(1);
        assertEquals(!on, Phone.get("soundOn"));
        pick(1);
        assertEquals(on, Phone.get("soundOn"));
        assertEquals(4, Phone.getInt("screen"));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception
    {
        menu(1);
        pick(2);
        Phone.waitScreen(3, 5);
        // Entry 48 of texts must carry the version after its label, with | separating the fields.
        assertTrue(((String[])Phone.get("texts"))[48].contains("|\u7248\u672C\u53F7|1.0.0"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(4, 5);
    }

    @Test
    public void helpReturnsWhereItCameFrom() throws Exception
    {
        menu(1);
        pick(3);
        Phone.waitScreen(12, 5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(4, 5);
        // Help opened again from the pause menu, entry 4, must return to screen 8 and not to the
        // main menu.
        play(0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(8, 5);
        pick(4);
        Phone.waitScreen(12, 5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(8, 5);
    }

    @Test
    public void exitConfirmationNoReturns() throws Exception
    {
        menu(1);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(2, 5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(4, 5);
        assertEquals(Boolean.FALSE, Phone.get("exitRequested"));
    }

    @Test
    public void playerWalksCameraFollowsHudShowsHealth() throws Exception
    {
        play(0);
        // play starts the player at health 3, and the HUD must draw that many pips.
        assertEquals(3, Phone.of(player(), "health"));
        until(() -> pips() == 3);
        int x = px();
        hold(Phone.RIGHT, () -> px() > x + 60);
        // The camera settles within 3 pixels of px + 24 (Actor.cameraOffsetX for a right-facing
        // player) minus 64, half of the 128-pixel screen.
        until(() -> Math.abs(Phone.getInt("cameraX") - (px() + 24 - 64)) <= 3);
    }

    @Test
    public void pauseMenuEntries() throws Exception
    {
        play(0);
        // A gem taken here raises score to 1, giving the restart below a change it must undo.
        moveTo(72, 136);
        until(() -> Phone.getInt("Actor.score") == 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(8, 5);
        pick(0);
        Phone.waitScreen(7, 5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(8, 5);
        boolean on = (Boolean)Phone.get("soundOn");
        pick(3);
        assertEquals(!on, Phone.get("soundOn"));
        pick(5);
        Phone.waitScreen(2, 5);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(8, 5);
        // Entry 2, confirmed with SELECT on screen 9, restarts the level: the player is back at x
        // 24 with score 0.
        pick(2);
        Phone.waitScreen(9, 5);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(7, 5);
        waitPlayer();
        assertEquals(24, px());
        assertEquals(0, Phone.getInt("Actor.score"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(8, 5);
        pick(1);
        Phone.waitScreen(13, 5);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(4, 5);
        assertNull(Phone.get("levelData"));
    }

    @Test
    public void deathRetriesFromCheckpointAndGameOverRestarts() throws Exception
    {
        play(0);
        moveTo(72, 136);
        until(() -> Phone.getInt("Actor.score") == 1);
        moveTo(340, 136);
        until(() -> (Integer)Phone.call("findActorSlot", 7) >= 0);
        // Holding RIGHT until checkObjectFlag(7, 1) holds walks the player up to the object found
        // above.
        hold(Phone.RIGHT, () -> (Boolean)Phone.call("checkObjectFlag", 7, 1));
        die();
        // Dying lasts 20 frames in Actor.updatePlayer and then costs a life, so 3 lives become 2.
        assertEquals(2, Phone.getInt("Actor.lives"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(7, 5);
        waitPlayer();
        // The retry starts at x 360, not 24, and keeps score 1, so the progress made before death
        // survives it.
        assertEquals(360, px());
        assertEquals(1, Phone.getInt("Actor.score"));
        game(() -> Phone.set("Actor.lives", 1));
        die();
        assertEquals(0, Phone.getInt("Actor.lives"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(7, 5);
        waitPlayer();
        // Game over restarts the level from x 24 with 3 lives and score 0, keeping nothing from
        // before.
        assertEquals(24, px());
        assertEquals(3, Phone.getInt("Actor.lives"));
        assertEquals(0, Phone.getInt("Actor.score"));
    }

    @Test
    public void levelCompleteLoadsTheNextLevelAndSavesProgress() throws Exception
    {
        play(0);
        // takeGems waits for itemCount to reach each count in turn; with the gems taken, walking
        // right into the exit must end the level on screen 10.
        takeGems(72, 136, 176, 104, 448, 136);
        hold(Phone.RIGHT, () -> Phone.getInt("screen") == 10);
        assertTrue(((Number)Phone.get("displayTime")).longValue() > 0);
        assertEquals(3, Phone.getInt("Actor.score"));
        Phone.press(Phone.SELECT);
        Phone.waitScreen(7, 10);
        assertEquals(1, Phone.getInt("levelIndex"));
        game(() ->
        {
            // Lowering maxLevelReached and reloading progress must read back 2, which shows that
            // finishing level 0 saved the unlock.
            Phone.set("maxLevelReached", 1);
            Phone.call("loadProgress");
        });
        assertEquals(2, Phone.getInt("maxLevelReached"));
        menu(0);
        pick(1);
        Phone.waitScreen(5, 5);
    }

    @Test
    public void lastLevelLeadsToTheEnding() throws Exception
    {
        play(1);
        takeGems(80, 104, 156, 80, 250, 104);
        moveTo(330, 104);
        hold(Phone.RIGHT, () -> Phone.getInt("screen") == 10);
        until(() -> Phone.getInt("screenTicks") > 1);
        assertEquals(Boolean.TRUE, Phone.get("gameFinished"));
        Phone.press(Phone.SELECT);
        Phone.waitScreen(14, 5);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(3, 5);
    }

    @Test
    public void interruptionLeavesTheGamePaused() throws Exception
    {
        play(0);
        Object canvas = Phone.display().getCurrent();
        // hideNotify and showNotify are called on the canvas on the game thread, as the platform
        // does around an interruption.
        game(() -> Phone.invoke(canvas, "hideNotify"));
        Phone.frames(3);
        game(() -> Phone.invoke(canvas, "showNotify"));
        Phone.frames(5);
        // After the interruption the game must stay paused on screen 8, and frameCounter must
        // advance again once SELECT resumes play on screen 7.
        assertEquals(8, Phone.getInt("screen"));
        int frame = Phone.getInt("frameCounter");
        Phone.press(Phone.SELECT);
        Phone.waitScreen(7, 5);
        until(() -> Phone.getInt("frameCounter") > frame + 3);
    }

    private interface Work
    {
        void run() throws Exception;
    }

    private static void game(Work work) throws Exception
    {
        // The writes run on the event thread, so a group of them lands between two frames rather
        // than in the middle of one.
        Phone.onGameThread(() ->
        {
            work.run();
            return null;
        });
    }

    /** Passes the splash and the sound question when the game is still starting. */
    private static void boot() throws Exception
    {
        if(Phone.getInt("screen") > 1)
            return;
        Phone.passSplash();
    }

    /** The main menu with the given levels unlocked (0 keeps the current progress). */
    private static void menu(int unlocked) throws Exception
    {
        boot();
        game(() ->
        {
            // Unloading first lets a menu test follow one that was playing; with secretUnlocked,
            // tapCount, savedMainSel and savedLevelIndex cleared, no menu state carries over from
            // earlier tests.
            Phone.call("unloadLevel");
            if(unlocked > 0)
                Phone.set("maxLevelReached", unlocked);
            Phone.set("secretUnlocked", false);
            Phone.set("tapCount", 0);
            Phone.set("savedMainSel", 0);
            Phone.set("savedLevelIndex", 0);
            Phone.call("resetInput");
            Phone.call("setScreen", 4);
        });
        Phone.waitScreen(4, 5);
    }

    /** Loads a level on normal difficulty and waits for play. */
    private static void play(int level) throws Exception
    {
        boot();
        game(() ->
        {
            Phone.set("levelIndex", level);
            Phone.set("difficulty", 1);
            Phone.set("Actor.lives", 3);
            Phone.set("Actor.score", 0);
            // maxLevelReached is lowered to 1 so that completing level 0 visibly raises it to 2.
            Phone.set("maxLevelReached", 1);
            Phone.set("savedPauseSel", 0);
            Phone.set("loadStage", 0);
            Phone.call("resetInput");
            Phone.call("setScreen", 6);
        });
        Phone.waitScreen(7, 10);
        waitPlayer();
    }

    private static void waitPlayer() throws Exception
    {
        // onGround is set only by updatePosition after a fall hits the collision layer, so once it
        // holds the spawned player has landed.
        until(() -> player() != null && (Boolean)Phone.of(player(), "onGround"));
    }

    private static Object player() throws Exception
    {
        return Phone.get("Actor.player");
    }

    private static int px() throws Exception
    {
        return (Integer)Phone.of(player(), "x") >> 8;
    }

    private static void moveTo(int x, int y) throws Exception
    {
        game(() ->
        {
            // Positions go in with 8 fraction bits; vy is zeroed so a fall in progress does not
            // carry over to the new spot.
            Phone.put(player(), "x", x << 8);
            Phone.put(player(), "y", y << 8);
            Phone.put(player(), "vy", 0);
        });
    }

    /** Puts the player on each gem in turn and waits for the game to take it. */
    private static void takeGems(int... at) throws Exception
    {
        for(int i = 0; i < at.length; i += 2)
        {
            moveTo(at[i], at[i + 1]);
            int gems = i / 2 + 1;
            until(() -> Phone.getInt("Actor.itemCount") == gems);
        }
    }

    /** Empties the player's health and waits for the try-again screen. */
    private static void die() throws Exception
    {
        // Health 0 makes updatePlayer start dying on its next update; 20 frames later it costs a
        // life and shows screen 11.
        game(() -> Phone.put(player(), "health", 0));
        Phone.waitScreen(11, 5);
    }

    /** Moves the menu selection down to the entry and chooses it. */
    private static void pick(int entry) throws Exception
    {
        for(int i = 0; i < 8 && Phone.getInt("selection") != entry; i++)
            Phone.press(Phone.DOWN);
        assertEquals(entry, Phone.getInt("selection"));
        Phone.press(Phone.SELECT);
    }

    private static void hold(int key, Callable<Boolean> done) throws Exception
    {
        Phone.display().keyPressed(key);
        try
        {
            until(done);
        }
        finally
        {
            // Released even after a timeout, so no key stays held into the next test; the two
            // frames let the game see the release.
            Phone.display().keyReleased(key);
            Phone.frames(2);
        }
    }

    private static void until(Callable<Boolean> done) throws Exception
    {
        long end = System.currentTimeMillis() + 8000;
        while(!done.call())
        {
            assertTrue("timed out on screen " + Phone.getInt("screen"), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses a key and lists the screens shown from then until the last one. */
    private static String screensAfter(int key, int last) throws Exception
    {
        StringBuilder seen = new StringBuilder();
        int shown = -1;
        Phone.display().keyPressed(key);
        Phone.display().keyReleased(key);
        long end = System.currentTimeMillis() + 10000;
        while(shown != last && System.currentTimeMillis() < end)
        {
            int now = Phone.getInt("screen");
            if(now != shown)
                seen.append(seen.length() > 0 ? " " : "").append(shown = now);
            Thread.sleep(2);
        }
        return seen.toString();
    }

    /** Counts the health pips (red squares from x 50, 10 px apart) on the phone's screen. */
    private static int pips()
    {
        J2SEMutableImage screen = (J2SEMutableImage)DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int count = 0;
        // Six spots, x 54 to 104 at y 7, count only when exactly 0xffee0000.
        for(int i = 0; i < 6; i++)
            if(((BufferedImage)screen.getImage()).getRGB(54 + i * 10, 7) == 0xffee0000)
                count++;
        return count;
    }
}
