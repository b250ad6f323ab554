/*
 * Checks the game's core rules against the running MIDlet by reaching into its state through
 * Phone: fields are set and read by name, methods are called by name, and the work runs on the
 * game thread. level() loads a level through the real loading screen. It then parks the game on
 * the idle screen, where step() advances frames one at a time with a chosen key mask, and place()
 * and visit() move the player. The MIDlet is started once for the whole class, so every test
 * shares it. Most tests begin with level(0) to rebuild the state they rely on. A death is caused
 * inside a game-thread block, and retry() is then called outside one, because it presses a real
 * key and waits for the screen.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the game rests on, against the real MIDlet. Level work runs on the game thread with
 * screen 99, which paint ignores, so frames advance only through the runFrame calls made here.
 */
public class RulesTest
{
    /**
     * step() stops as soon as the screen differs from this value, so a death or level end reached
     * mid-run halts frame stepping.
     */
    private static final int IDLE = 99;

    /**
     * Runs once before all tests; the MIDlet and its static state persist between tests.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        Phone.passSplash();
    }

    /** Loads level index n through screen 6, then holds the game idle, restarted from its start. */
    private static void level(int n) throws Exception
    {
        // Lives, score and difficulty are fixed before loading, so each test starts from 3 lives
        // and a score of 0.
        Phone.onGameThread(() ->
        {
            Phone.set("levelIndex", n);
            Phone.set("difficulty", 1);
            Phone.set("Actor.lives", 3);
            Phone.set("Actor.score", 0);
            // Loading resumes from loadStage, so it is zeroed to make screen 6 load the level from
            // its first stage.
            Phone.set("loadStage", 0);
            return Phone.call("setScreen", 6);
        });
        // Blocks until loading finishes and the game shows screen 7; 15 is the limit passed to the
        // wait.
        Phone.waitScreen(7, 15);
        Phone.onGameThread(() ->
        {
            // Past this point, only runFrame calls made by this test move the game.
            Phone.set("screen", IDLE);
            // This undoes every logged tile change and clears undoSize and undoMark (see the undo
            // test), so a level used before starts over. resetInput then drops any keys still seen
            // from loading.
            Phone.call("restoreInitialLevel");
            Phone.call("resetLevel");
            return Phone.call("resetInput");
        });
    }

    /**
     * A method that returns anything but a Boolean makes the cast throw ClassCastException.
     */
    private static boolean is(String name, Object... args) throws Exception
    {
        return (Boolean)Phone.call(name, args);
    }

    /**
     * Accepts any boxed Number, so byte, short and int fields all read the same way.
     */
    private static int i(Object o)
    {
        return ((Number)o).intValue();
    }

    private static int at(Object actor, String field) throws Exception
    {
        return i(Phone.of(actor, field));
    }

    /**
     * Positions are 8.8 fixed point, so shifting right 8 gives whole pixels: 300 << 8 = 76800
     * reads back as 300. A negative value rounds toward minus infinity.
     */
    private static int px(Object actor) throws Exception
    {
        return at(actor, "x") >> 8;
    }

    private static int py(Object actor) throws Exception
    {
        return at(actor, "y") >> 8;
    }

    /** n frames with the key mask held (game thread only); stops when the screen changes. */
    private static void step(int keys, int n) throws Exception
    {
        // The screen is checked before each frame, not after, so no frame runs once the game has
        // left IDLE.
        for(int k = 0; k < n && Phone.getInt("screen") == IDLE; k++)
        {
            // Emptying the key queue leaves keyState as the only input that pollInput sees for
            // this frame.
            Phone.set("keyQueueHead", 0);
            Phone.set("keyQueueTail", 0);
            Phone.set("keyState", keys);
            // pollInput comes before runFrame so the frame reads this mask as held, and as newly
            // pressed when it differs from the last one.
            Phone.call("pollInput");
            Phone.call("runFrame");
        }
    }

    private static Object player() throws Exception
    {
        return Phone.get("Actor.player");
    }

    /** Moves the player to map pixel (x, y) at rest, its bounds and the camera following. */
    private static Object place(int x, int y) throws Exception
    {
        Object p = player();
        // Coordinates go in as pixels shifted into 8.8 form. vy of -128 is half a pixel upward.
        Phone.put(p, "x", x << 8);
        Phone.put(p, "y", y << 8);
        Phone.put(p, "vx", 0);
        Phone.put(p, "vy", -128);
        // updatePosition is called so the bounds follow the new x and y. updateCamera(false) sets
        // the camera at once, while updateCamera(true) eases it (see the camera test).
        Phone.invoke(p, "updatePosition");
        Phone.call("updateCamera", false);
        return p;
    }

    /**
     * The three idle frames let objects touched at the new spot, such as gems, switches and the
     * exit, react before the test checks them.
     */
    private static void visit(int x, int y) throws Exception
    {
        place(x, y);
        step(0, 3);
    }

    private static Object actorOf(int obj) throws Exception
    {
        // findActorSlot returns -1 when no live actor belongs to the object number, and that case
        // maps to null here.
        int v = i(Phone.call("findActorSlot", obj));
        return v < 0 ? null : ((Object[])Phone.get("actors"))[v];
    }

    private static int record(int obj, int offset) throws Exception
    {
        // objectOffsets holds where each object's record starts in levelData; the offset is
        // counted from that start.
        return ((short[])Phone.get("objectOffsets"))[obj] + offset;
    }

    private static int flagByte(int obj) throws Exception
    {
        // Byte 1 of a record holds its flags. The tests read bit 1 as set by switches and
        // checkpoints, and bit 2 on objects that were taken or killed.
        return ((byte[])Phone.get("levelData"))[record(obj, 1)];
    }

    private static int recordShort(int obj, int offset) throws Exception
    {
        byte d[] = (byte[])Phone.get("levelData");
        int o = record(obj, offset);
        // Reads a signed big-endian 16-bit value. The & 0xff stops the low byte from
        // sign-extending: bytes 0x01, 0x68 give 360.
        return (short)(d[o] << 8 | d[o + 1] & 0xff);
    }

    private static int cell(int col, int row) throws Exception
    {
        // Reads layer 2 in row-major order, using that layer's own column count. With level 0's 64
        // columns, cell(40, 13) is entry 13 * 64 + 40 = 872.
        return ((byte[][])Phone.get("tileData"))[2][row * ((int[])Phone.get("layerColumns"))[2] + col];
    }

    private static void assertDoor(int value) throws Exception
    {
        // The door spans column 40, rows 13 to 16; 1 in all four cells means closed and 0 means
        // open.
        for(int row = 13; row <= 16; row++)
            assertEquals("door cell row " + row, value, cell(40, row));
    }

    private static short[] r(int x1, int y1, int x2, int y2)
    {
        // Builds a rectangle as x1, y1, x2, y2 in the short form the game's rectangle methods
        // take.
        return new short[] {(short)x1, (short)y1, (short)x2, (short)y2};
    }

    /** Until the death has cost a life and shows the retry screen. */
    private static void die() throws Exception
    {
        // Setting health to 0 lets the game run its own death. step() stops as soon as the screen
        // leaves IDLE, so the 40 frames are only an upper bound.
        Phone.put(player(), "health", 0);
        step(0, 40);
        assertEquals(11, Phone.getInt("screen"));
    }

    /** Retries with the real key, then idles again. */
    private static void retry() throws Exception
    {
        // Runs outside the game thread: the key goes through the real input path and the game does
        // its own reset. Only the switch back to IDLE and the input reset are added here.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(7, 5);
        Phone.onGameThread(() ->
        {
            Phone.set("screen", IDLE);
            return Phone.call("resetInput");
        });
    }

    @Test
    public void poolKeysChangeGenerationAndRefusedSlotsLeaveThePoolAlone() throws Exception
    {
        level(0);
        Phone.onGameThread(() ->
        {
            // An object number of -1 asks for an actor tied to no level object. ownerIndex is its
            // entry in the pool, and slot is the key that getActor and findActorSlot take.
            Object a = Phone.call("spawnActor", -1, false);
            int index = at(a, "ownerIndex");
            int key = at(a, "slot");
            assertSame(a, Phone.call("getActor", key));
            assertSame(a, Phone.call("freeActor", index));
            // Once freed, the actor is reset as well, so its old key must now find nothing.
            Phone.invoke(a, "reset");
            assertNull(Phone.call("getActor", key));
            Object b = Phone.call("spawnActor", -1, false);
            assertEquals("the freed entry is reused", index, at(b, "ownerIndex"));
            // The freed entry comes back under a new key, so the old key finds nothing and the new
            // key finds the same entry.
            assertEquals("an old key finds nothing after reuse", -1, i(Phone.call("findActorSlot", key)));
            assertEquals(index, i(Phone.call("findActorSlot", at(b, "slot"))));

            int active = Phone.getInt("activeCount");
            // Object 0 is the player's record, which already has a live actor.
            assertNull("the player's object already has an actor", Phone.call("spawnActor", 0, false));
            assertNull(actorOf(10));
            ((byte[])Phone.get("levelData"))[record(10, 1)] |= 2;
            assertNull("record flag 2 refuses the spawn", Phone.call("spawnActor", 10, false));
            assertEquals(active, Phone.getInt("activeCount"));
            Object forced = Phone.call("getActor", 10);
            assertSame(forced, actorOf(10));
            assertEquals(2, at(forced, "flags") & 2);

            // freeActor on the player's entry returns null and leaves the player where it was.
            int p = i(Phone.call("findActorSlot", 0));
            assertNull("the player is never freed", Phone.call("freeActor", p));
            assertEquals(p, i(Phone.call("findActorSlot", 0)));
            // The pool has 30 entries, so spawning with no object must succeed exactly once for
            // each free entry before it returns null.
            int free = 30 - Phone.getInt("activeCount");
            int n = 0;
            while(Phone.call("spawnActor", -1, false) != null)
                n++;
            assertEquals(free, n);
            return null;
        });
    }

    @Test
    public void undoLogKeepsChangesBeforeTheCheckpointOnly() throws Exception
    {
        level(0);
        Phone.onGameThread(() ->
        {
            // undoSize counts logged entries. Each real change adds 4, so base + 4 means one
            // change.
            int base = Phone.getInt("undoSize");
            Phone.call("setTileAndLog", 2, 5, 5, cell(5, 5));
            assertEquals("an unchanged tile is not logged", base, Phone.getInt("undoSize"));
            Phone.call("setTileAndLog", 2, 5, 5, 1);
            assertEquals(base + 4, Phone.getInt("undoSize"));
            assertEquals(1, cell(5, 5));
            // saveState sets the checkpoint mark to the current log size.
            Phone.call("saveState");
            assertEquals(base + 4, Phone.getInt("undoMark"));
            Phone.call("setTileAndLog", 2, 6, 5, 1);
            // Cell (6, 5) is changed twice after the mark. resetLevel must roll it back through
            // both entries to its value before the first change, which is 0.
            Phone.call("setTileAndLog", 2, 6, 5, 2);
            Phone.call("setTileAndLog", 2, 5, 5, 0);
            // Rolling back only to the mark keeps the change made before saveState and drops the
            // three made after it.
            Phone.call("resetLevel");
            assertEquals("kept from before the checkpoint", 1, cell(5, 5));
            assertEquals("undone to its first value", 0, cell(6, 5));
            assertEquals(base + 4, Phone.getInt("undoSize"));
            // Undoes the whole log back to the loaded level and clears both the size and the mark.
            Phone.call("restoreInitialLevel");
            assertEquals(0, cell(5, 5));
            assertEquals(0, Phone.getInt("undoSize"));
            assertEquals(0, Phone.getInt("undoMark"));
            // Ending with resetLevel leaves the level consistent for the tests that follow.
            return Phone.call("resetLevel");
        });
    }

    @Test
    public void visibleMasksAndRectangles() throws Exception
    {
        level(0);
        Phone.onGameThread(() ->
        {
            // level 1 is 512 x 160 px: 4 x 2 blocks of 128 px
            assertEquals(6L, Phone.call("computeVisibleMask", r(130, 10, 258, 124)));
            // (130, 130) lies in column 1, row 1, so bit 1 * 4 + 1 = 5.
            assertEquals(1L << 5, Phone.call("computeVisibleMask", r(130, 130, 140, 140)));
            assertEquals("clamped to the map", 0xffL, Phone.call("computeVisibleMask", r(-300, -300, 3000, 3000)));
            int flags = Phone.getInt("mapFlags");
            // With mapFlags bit 0x40 set, the same rectangle maps to row 0, so column 1 gives bit
            // 1.
            Phone.set("mapFlags", flags | 0x40);
            assertEquals("all in row 0", 2L, Phone.call("computeVisibleMask", r(130, 130, 140, 140)));
            Phone.set("mapFlags", flags);
            return null;
        });
        short a[] = r(0, 0, 10, 10);
        // Each rectangle shares exactly one edge with a, and overlap needs a shared interior.
        short touching[][] = {r(10, 0, 20, 10), r(-10, 0, 0, 10), r(0, 10, 10, 20), r(0, -10, 10, 0)};
        for(short t[] : touching)
            assertFalse("edges are exclusive: " + Arrays.toString(t), is("rectsOverlap", a, t));
        assertTrue(is("rectsOverlap", a, r(9, 9, 20, 20)));
        assertFalse("zero width overlaps nothing", is("rectsOverlap", r(5, 0, 5, 10), a));
        // rectContains includes both edges, so (0, 0) and (10, 10) count and x = 11 does not.
        assertTrue(is("rectContains", a, 10, 10));
        assertTrue(is("rectContains", a, 0, 0));
        assertFalse(is("rectContains", a, 11, 5));
        short u[] = r(0, 5, 10, 20);
        // The union of (0,5,10,20) and (-3,8,12,15) is (-3,5,12,20). Moving it by (4, -2) gives
        // (1,3,16,18).
        Phone.call("unionRect", u, r(-3, 8, 12, 15));
        Phone.call("offsetRect", u, 4, -2);
        assertEquals("[1, 3, 16, 18]", Arrays.toString(u));
    }

    @Test
    public void keyMappingDoubleTapAndQueue() throws Exception
    {
        Phone.onGameThread(() ->
        {
            // Pairs of key code and expected mask. Two codes can share a mask, and 99 maps to 0,
            // meaning no key.
            int codes[] = {-1, 1, -2, 2, -3, 4, -4, 8, -5, 16384, 53, 16384, 50, 1, 54, 8, 48, 16, -6, 4096, -7, 8192, 99, 0};
            for(int k = 0; k < codes.length; k += 2)
                assertEquals("key " + codes[k], codes[k + 1], i(Phone.call("keyCodeToMask", codes[k])));
            Object canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            // a second tap on the third frame after the first is a double tap, for one frame
            for(int late = 0; late < 2; late++)
            {
                Phone.call("resetInput");
                Phone.invoke(canvas, "keyPressed", Phone.RIGHT);
                Phone.invoke(canvas, "keyReleased", Phone.RIGHT);
                for(int k = 0; k < 3 + late; k++)
                    Phone.call("pollInput");
                Phone.invoke(canvas, "keyPressed", Phone.RIGHT);
                Phone.call("pollInput");
                assertTrue(is("isKeyPressed", 8));
                assertEquals(late == 0 ? 8 : 0, Phone.getInt("keysDoubleTapped"));
                Phone.call("pollInput");
                assertEquals(0, Phone.getInt("keysDoubleTapped"));
            }
            // the ring keeps 5 states in order and drops the 6th
            Phone.call("resetInput");
            // The ring holds 5 states. queueKey returns false on the sixth and keeps the first
            // five in order. dequeueKey returns 0 once the ring is empty.
            for(int k = 1; k <= 5; k++)
                assertTrue(is("queueKey", k));
            assertFalse(is("queueKey", 6));
            for(int k = 1; k <= 5; k++)
                assertEquals(k, i(Phone.call("dequeueKey")));
            assertEquals(0, i(Phone.call("dequeueKey")));
            // a press and release between two frames is seen for one frame
            Phone.call("resetInput");
            // Both events arrive before one poll, yet that poll still reports the key as down and
            // pressed, so a quick tap is never lost.
            Phone.invoke(canvas, "keyPressed", Phone.SELECT);
            Phone.invoke(canvas, "keyReleased", Phone.SELECT);
            Phone.call("pollInput");
            assertTrue(is("isKeyDown", 16384));
            assertTrue(is("isKeyPressed", 16384));
            Phone.call("pollInput");
            assertFalse(is("isKeyDown", 16384));
            return Phone.call("resetInput");
        });
    }

    @Test
    public void cameraClampsTracksAndScrollLimits() throws Exception
    {
        level(0);
        Phone.onGameThread(() ->
        {
            Phone.set("Actor.cameraOffsetX", 0);
            Phone.set("Actor.cameraOffsetY", 0);
            // The camera's maximum is map size minus view minus 1: x 512 - 128 - 1 = 383 and y 160
            // - 114 - 1 = 45.
            place(600, 400);
            assertEquals(512 - 128 - 1, Phone.getInt("cameraX"));
            assertEquals(160 - 114 - 1, Phone.getInt("cameraY"));
            place(10, 10);
            assertEquals(0, Phone.getInt("cameraX"));
            assertEquals(0, Phone.getInt("cameraY"));
            place(200, 100);
            // With zero offsets the camera centres on the player: 200 - 64 = 136 and 100 - 57 =
            // 43.
            assertEquals(136, Phone.getInt("cameraX"));
            assertEquals(43, Phone.getInt("cameraY"));
            Phone.call("trackMinX", 100, -1);
            // Of the three requests, the one with distance -5 wins, so the camera targets x 300
            // and gives 300 - 64 = 236. The y request gives 80 - 57 = 23.
            Phone.call("trackMinX", 300, -5);
            Phone.call("trackMinX", 200, -2);
            Phone.call("trackMinY", 80, -1);
            Phone.call("updateCamera", false);
            assertEquals("the most negative distance wins", 236, Phone.getInt("cameraX"));
            assertEquals(23, Phone.getInt("cameraY"));
            // Requests last for one updateCamera call. A distance of 0 adds nothing, so x falls
            // back to 136.
            Phone.call("trackMinX", 400, 0);
            Phone.call("updateCamera", false);
            assertEquals("for one frame, and a distance of 0 is no request", 136, Phone.getInt("cameraX"));
            // scrollMinX lifts the target to 250 - 64 = 186, and the limit is consumed by the
            // call: it reads 0 afterward.
            Phone.set("scrollMinX", 250);
            Phone.call("updateCamera", false);
            assertEquals(186, Phone.getInt("cameraX"));
            assertEquals(0, Phone.getInt("scrollMinX"));
            // scrollMaxX caps x at 150 - 64 = 86, and afterward it is reset to Integer.MAX_VALUE.
            Phone.set("scrollMaxX", 150);
            Phone.call("updateCamera", false);
            assertEquals(86, Phone.getInt("cameraX"));
            assertEquals(Integer.MAX_VALUE, Phone.getInt("scrollMaxX"));
            Phone.call("updateCamera", false);
            assertEquals(136, Phone.getInt("cameraX"));
            // The target is now 300 - 64 = 236, but easing moves from 136 by only 9, to 145.
            Phone.put(player(), "x", 300 << 8);
            Phone.call("updateCamera", true);
            assertEquals("easing moves at most 9 px", 145, Phone.getInt("cameraX"));
            return null;
        });
    }

    @Test
    public void recordStoreRoundTripsProgress() throws Exception
    {
        Phone.onGameThread(() ->
        {
            // Progress values are saved first and restored in finally, so the values written here
            // do not leak into later tests.
            int was[] = {Phone.getInt("Actor.lives"), Phone.getInt("maxLevelReached"), Phone.getInt("savedLevelIndex")};
            try
            {
                try
                {
                    // Deleting the store first means the first loadProgress finds no record. The
                    // catch covers the case where the store does not exist yet.
                    RecordStore.deleteRecordStore("r");
                }
                catch(RecordStoreNotFoundException e)
                {
                }
                put(7, 9, 5);
                Phone.call("loadProgress");
                // With no record, lives keep their value of 7, maxLevelReached becomes 1 and
                // savedLevelIndex becomes 0.
                assertEquals("no record: defaults", "[7, 1, 0]", saved());
                put(5, 2, 1);
                Phone.call("saveProgress");
                // The fields are zeroed before loading, so the asserted values must have come from
                // the record.
                put(0, 0, 0);
                Phone.call("loadProgress");
                assertEquals("[5, 2, 1]", saved());
                Phone.set("Actor.lives", 4);
                Phone.call("saveProgress");
                Phone.call("loadProgress");
                assertEquals(4, Phone.getInt("Actor.lives"));
                RecordStore store = RecordStore.openRecordStore("r", false);
                assertEquals("saving again overwrites the record", 1, store.getNumRecords());
                store.closeRecordStore();
                RecordStore.deleteRecordStore("r");
            }
            finally
            {
                put(was[0], was[1], was[2]);
            }
            return null;
        });
    }

    private static void put(int lives, int max, int index) throws Exception
    {
        Phone.set("Actor.lives", lives);
        Phone.set("maxLevelReached", max);
        Phone.set("savedLevelIndex", index);
    }

    private static String saved() throws Exception
    {
        return Arrays.toString(new int[] {Phone.getInt("Actor.lives"), Phone.getInt("maxLevelReached"), Phone.getInt("savedLevelIndex")});
    }

    /**
     * loadAll returns a stage that never falls and ends at 100. Taking more than 10 calls but
     * fewer than 100 shows that loading is spread over many steps.
     */
    @Test
    public void stagedLoadingEndsAtHundredWithTheLevel() throws Exception
    {
        Phone.onGameThread(() ->
        {
            Phone.set("screen", IDLE);
            for(int level = 0; level < 2; level++)
            {
                Phone.set("levelIndex", level);
                Phone.set("loadStage", 0);
                int last = 0;
                int calls = 0;
                while(last < 100)
                {
                    int stage = i(Phone.call("loadAll", level));
                    assertTrue("stage " + stage + " after " + last, stage >= last && stage <= 100);
                    last = stage;
                    assertTrue(++calls < 100);
                }
                assertTrue("loading is spread over steps", calls > 10);
                assertEquals(3, Phone.getInt("layerCount"));
                assertEquals(level == 0 ? 11 : 8, Phone.getInt("objectCount"));
                assertEquals(level == 0 ? 64 : 48, ((int[])Phone.get("layerColumns"))[2]);
                assertEquals(1, cell(0, level == 0 ? 17 : 13));
                assertEquals(level == 0 ? "FIND ALL GEMS|FIRST!" : "THANKS|FOR|PLAYING", ((String[])Phone.get("levelNames"))[1]);
            }
            // loadStage goes back to 0 so the next level() load starts from its first stage.
            Phone.set("loadStage", 0);
            return null;
        });
    }

    @Test
    public void countLinesBreaksAtBarsOrSpaces() throws Exception
    {
        // The arguments are text, start index, width and whether '|' breaks a line. Starting at
        // index 3 leaves "CD|E", which is 2 lines, and empty text still counts as one line.
        assertEquals(3, i(Phone.call("countLines", "AB|CD|E", 0, 20, true)));
        assertEquals(2, i(Phone.call("countLines", "AB|CD|E", 3, 20, true)));
        assertEquals(1, i(Phone.call("countLines", "", 0, 20, true)));
        assertEquals("no bar: '|' is no break", 1, i(Phone.call("countLines", "AB|CD", 0, 20, false)));
        assertEquals(3, i(Phone.call("countLines", "THE QUICK BROWN FOX JUMPS OVER THE LAZY DOG", 0, 20, false)));
        // A 20-letter word fills a 20-wide line, so BBBB wraps onto a second line.
        assertEquals(2, i(Phone.call("countLines", "AAAAAAAAAAAAAAAAAAAA BBBB", 0, 20, false)));
    }

    @Test
    public void panelMirrorsAndSweepsBetweenItsLimits() throws Exception
    {
        level(0);
        Phone.onGameThread(() ->
        {
            Phone.set("panelActor", null);
            // With no panel, hiding it reports angle 0.
            assertEquals(0, i(Phone.call("updatePanel", false, true, 0)));
            Phone.call("updatePanel", true, true, 224);
            Object panel = Phone.get("panelActor");
            int active = Phone.getInt("activeCount");
            assertEquals(99, at(panel, "zOrder"));
            // Hiding returns the angle the panel was shown at and clears hasPanel.
            assertEquals(224, i(Phone.call("updatePanel", false, true, 0)));
            assertFalse((Boolean)Phone.get("hasPanel"));
            Phone.call("updatePanel", true, false, 100);
            assertSame("shown again, the panel is retyped, not created", panel, Phone.get("panelActor"));
            assertEquals(active, Phone.getInt("activeCount"));
            // Shown with the false flag, the angle is stored mirrored: (384 - 100) % 255 = 284 %
            // 255 = 29.
            assertEquals("mirrored (384 - 100) % 255", 29, i(Phone.call("updatePanel", false, false, 0)));

            // on a 35 px arc, mirrored when facing left
            int step = Phone.getInt("panelStep");
            Phone.set("panelStep", 4);
            int dx = 0;
            for(int right = 1; right >= 0; right--)
            {
                // Starting at 220 with a step of 4 makes this call move the angle to 224 before
                // placing the panel.
                Phone.set("panelAngle", 220);
                Phone.call("updatePanelPosition", 1000 << 8, 500 << 8, right == 1, 192, 252);
                int x = at(panel, "x") - (1000 << 8);
                int y = at(panel, "y") - (500 << 8);
                assertTrue("up at 224", y < 0);
                // Positions are 8.8 fixed point, so the distance is divided by 256 to get pixels;
                // the arc's radius is about 35 px.
                assertEquals(35.0, Math.sqrt((double)x * x + (double)y * y) / 256, 0.5);
                if(right == 1)
                    assertTrue("ahead", (dx = x) > 0);
                else
                    assertEquals(-dx, x);
            }
            Phone.set("panelStep", step);

            // aiming as the player does: shown at 224, then moved between 192 and 252
            Phone.call("updatePanel", true, true, 224);
            int angle = 224;
            int min = angle;
            int max = angle;
            // One call moves the angle by exactly 4 and turns back at 192 and 252. From 224 it
            // takes 7 calls to reach 252 and 15 more to reach 192, so 40 calls reach both limits.
            for(int k = 0; k < 40; k++)
            {
                Phone.call("updatePanelPosition", 0, 0, true, 192, 252);
                int now = Phone.getInt("panelAngle");
                assertEquals("call " + k + " from " + angle + " (panelStep was " + step + ")", 4, Math.abs(now - angle));
                angle = now;
                min = Math.min(min, now);
                max = Math.max(max, now);
            }
            assertEquals(192, min);
            assertEquals(252, max);
            return null;
        });
    }

    @Test
    public void playerAndWalkerCollideWithTheMap() throws Exception
    {
        level(0);
        Phone.onGameThread(() ->
        {
            Object p = place(300, 100);
            // Thirty idle frames are enough to fall from y 100 onto the ground at 136.
            step(0, 30);
            assertEquals("lands on the ground", 136, py(p));
            assertTrue((Boolean)Phone.of(p, "onGround"));
            // Mask 8 moves right, and the closed door at column 40 stops the player at x 314 with
            // hitWall set.
            step(8, 20);
            assertEquals("stops at the closed door", 314, px(p));
            assertTrue((Boolean)Phone.of(p, "hitWall"));
            place(180, 136);
            step(0, 2);
            // Mask 1 held for one frame starts a jump. The lowest y seen is 128 because a block
            // above stops the head, and the player lands back at 136.
            step(1, 1);
            int top = 136;
            for(int k = 0; k < 20; k++)
            {
                step(0, 1);
                top = Math.min(top, py(p));
            }
            assertEquals("the head stops under the block", 128, top);
            assertEquals(136, py(p));

            // walker 8 walks left to the door, turns, and turns again at the pit's edge
            Phone.put(p, "flags", at(p, "flags") & ~16);
            Phone.put(p, "facingLeft", true);
            Phone.set("Actor.cameraOffsetX", -24);
            place(390, 110);
            step(0, 1);
            Object w = actorOf(8);
            assertNotNull(w);
            int min = 400;
            int max = 0;
            int turns = 0;
            boolean left = (Boolean)Phone.of(w, "facingLeft");
            // The loop ends after two turns. Each frame checks that the walker is the same
            // instance and stays at ground level, and it tracks the x range the walker covers.
            for(int k = 0; k < 400 && turns < 2; k++)
            {
                step(0, 1);
                assertSame(w, actorOf(8));
                assertEquals(136, py(w));
                min = Math.min(min, px(w));
                max = Math.max(max, px(w));
                if((Boolean)Phone.of(w, "facingLeft") != left)
                {
                    left = !left;
                    turns++;
                }
            }
            assertEquals(2, turns);
            assertEquals("turned at the door", 335, min);
            assertEquals("turned at the ledge", 409, max);
            return null;
        });
    }

    @Test
    public void walkerHurtsFromTheSideAndDiesWhenStomped() throws Exception
    {
        level(0);
        Phone.onGameThread(() ->
        {
            int score = Phone.getInt("Actor.score");
            Object p = place(110, 136);
            // Stands the player left of walker object 3 and waits until one hit takes health from
            // 3.
            for(int k = 0; k < 80 && at(p, "health") == 3; k++)
                step(0, 1);
            Object w = actorOf(3);
            assertNotNull("the walker lives on", w);
            assertEquals(2, at(p, "health"));
            assertEquals(1, at(p, "state"));
            assertTrue("knocked back", at(p, "vx") < 0);
            assertEquals(score, Phone.getInt("Actor.score"));
            // Standing 8 px from the walker while still hurt (state 1) leaves health at 2.
            visit((px(w)) - 8, 136);
            assertEquals("not hurt again while hurt", 2, at(p, "health"));
            place((px(w)) - 60, 136);
            // Moves 60 px away and waits for the hurt state to end, so the stomp below starts from
            // state 0.
            for(int k = 0; k < 40 && at(p, "state") == 1; k++)
                step(0, 1);
            assertEquals(0, at(p, "state"));

            // Drops from y 100 onto the walker. vy keeps the most negative speed seen, which shows
            // the bounce.
            place(px(w), 100);
            int vy = 0;
            for(int k = 0; k < 20 && actorOf(3) != null; k++)
            {
                step(0, 1);
                vy = Math.min(vy, at(p, "vy"));
            }
            assertNull("stomped", actorOf(3));
            assertEquals(score + 1, Phone.getInt("Actor.score"));
            // The killed walker's record gets bit 2, the same bit that makes spawnActor refuse an
            // object.
            assertEquals(2, flagByte(3) & 2);
            assertTrue("bounces", vy < 0);
            assertEquals(2, at(p, "health"));
            return null;
        });
    }

    @Test
    public void gemsCountAndTheExitNeedsThemAll() throws Exception
    {
        level(0);
        Phone.onGameThread(() ->
        {
            int score = Phone.getInt("Actor.score");
            // The gem at x 72 is object 2. Taking it adds one item and one point and removes its
            // actor.
            visit(72, 136);
            assertEquals(1, Phone.getInt("Actor.itemCount"));
            assertEquals(score + 1, Phone.getInt("Actor.score"));
            assertNull(actorOf(2));
            // Leaving and coming back shows that the taken gem is not respawned.
            visit(300, 136);
            visit(72, 136);
            assertNull("a taken gem stays gone", actorOf(2));
            assertEquals(1, Phone.getInt("Actor.itemCount"));
            visit(176, 104);
            assertEquals(2, Phone.getInt("Actor.itemCount"));
            // With 2 of 3 gems, the exit shows message 1 instead of ending the level.
            visit(488, 136);
            assertFalse((Boolean)Phone.get("levelDone"));
            assertEquals("the exit's message", 1, Phone.getInt("messageIndex"));
            visit(448, 136);
            assertEquals(3, Phone.getInt("Actor.itemCount"));
            assertEquals("cleared on leaving", -1, Phone.getInt("messageIndex"));
            visit(488, 136);
            assertTrue((Boolean)Phone.get("levelDone"));
            return null;
        });
    }

    @Test
    public void switchOpensTheDoorUntilARestartBeforeACheckpoint() throws Exception
    {
        level(0);
        // Read after level(0) has set 3 lives, so the retry must leave one fewer.
        int lives = Phone.getInt("Actor.lives");
        Phone.onGameThread(() ->
        {
            assertDoor(1);
            // Two frames on the switch at x 232 open the door cells. They also set bit 1 in
            // records 6 and 5 and count one event.
            Object p = place(232, 136);
            step(0, 2);
            assertDoor(0);
            assertEquals(1, flagByte(6) & 1);
            assertEquals(1, flagByte(5) & 1);
            assertEquals(1, Phone.getInt("Actor.eventCount"));
            step(0, 20);
            assertTrue("the camera shows the door", Phone.getInt("cameraX") > 250);
            // Walks right until x 330, past the door column that stopped the player at 314 while
            // it was closed.
            for(int k = 0; k < 80 && px(p) < 330; k++)
                step(8, 1);
            assertTrue("walks through", px(p) >= 330);
            Object door = actorOf(6);
            // The door's actor, spawned after the switch, is open: state 0 with flag 8 clear.
            assertEquals("respawned open", 0, at(door, "state"));
            assertEquals(0, at(door, "flags") & 8);
            die();
            return null;
        });
        retry();
        Phone.onGameThread(() ->
        {
            assertEquals(lives - 1, Phone.getInt("Actor.lives"));
            // No checkpoint was reached, so the retry rolls back the door, both record flags and
            // the event count, and the player starts again at x 24.
            assertDoor(1);
            assertEquals(0, flagByte(6) & 1);
            assertEquals(0, flagByte(5) & 1);
            assertEquals(0, Phone.getInt("Actor.eventCount"));
            assertEquals(24, at(player(), "x") >> 8);
            return null;
        });
    }

    @Test
    public void checkpointRespawnsThePlayerThere() throws Exception
    {
        level(0);
        Phone.onGameThread(() ->
        {
            // Takes gem object 2 and presses the switch, then reaches the checkpoint at x 360.
            place(72, 136);
            step(0, 2);
            place(232, 136);
            step(0, 2);
            visit(360, 136);
            // The checkpoint writes the player's position into object 0's record, x at offset 2
            // and y at offset 4. It also sets bit 1 of object 7 and moves the undo mark to the end
            // of the log.
            assertEquals(360, recordShort(0, 2));
            assertEquals(136, recordShort(0, 4));
            assertEquals(1, flagByte(7) & 1);
            assertEquals(Phone.getInt("undoSize"), Phone.getInt("undoMark"));
            // The gem at x 448 is taken after the checkpoint, which makes 2 items, and the player
            // then dies.
            visit(448, 136);
            assertEquals(2, Phone.getInt("Actor.itemCount"));
            die();
            return null;
        });
        retry();
        Phone.onGameThread(() ->
        {
            Object p = player();
            // The retry respawns the player at the saved 360, 136 with full health. Changes logged
            // before the mark survive: the door stays open, one event, gem object 2 taken. Gem
            // object 9, taken after the mark, is restored.
            assertEquals(360, px(p));
            assertEquals(136, py(p));
            assertEquals(3, at(p, "health"));
            assertDoor(0);
            assertEquals(1, Phone.getInt("Actor.eventCount"));
            assertEquals("the gem before the checkpoint counts", 1, Phone.getInt("Actor.itemCount"));
            assertEquals(2, flagByte(2) & 2);
            assertEquals("the gem taken after it is back", 0, flagByte(9) & 2);
            return null;
        });
    }
}
