/*
 * Puts the host's game back in front of the splash with before(): counting-only start methods,
 * startupLevel 0 and clockBase 0. The tests then check that the real start builds the splash and
 * calls notifyDestroyed once, that running the splash sets clockBase to 2048 and startupLevel to 1
 * and calls prepareGame and startGame once each, that BattleSide's services give 0 or null until
 * startupLevel is 1, and that each integrity query passes only while behind() has chosen its
 * entry.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Jobs 1 to 4: the start, the splash loop, the gated services and the integrity queries. */
public class StartTest {

    /** The host's game, counting prepareGame and startGame only, before the splash has run. */
    private static Emulator.HostGame before() throws Exception {
        Emulator.HostGame game = Emulator.game();
        game.real = false;
        Emulator.set("startupLevel", Integer.valueOf(0));
        Emulator.set("clockBase", Long.valueOf(0));
        return game;
    }

    @Test
    public void startShowsTheSplashWhichEndsTheMidletWithoutItsPayload() throws Exception {
        Emulator.HostGame game = before();
        int destroyed = Emulator.destroyed;
        java.lang.reflect.Field splash = GameMIDlet.class.getDeclaredField("splash");
        splash.setAccessible(true);
        // Cleared so the check after realStart sees a splash made by that call.
        splash.set(game, null);
        game.realStart();
        assertEquals(destroyed + 1, Emulator.destroyed);
        assertTrue(splash.get(game) instanceof BattleSide);
        // End the loop it started at once, so that it leaves the statics before the next test.
        int started = game.started;
        // 2048 is the value the finished splash leaves in clockBase; setting it ends the started
        // loop, and the wait allows 100 tries of 50 ms for startGame to be counted.
        Emulator.set("clockBase", Long.valueOf(2048));
        for (int i = 0; i < 100 && game.started == started; ++i) {
            Thread.sleep(50);
        }
    }

    @Test
    public void splashLoopCountsItsFramesThenStartsTheGame() throws Exception {
        Emulator.HostGame game = before();
        int prepared = game.prepared;
        int started = game.started;
        // A splash of its own, run below on the test thread rather than by the start.
        BattleSide splash = new BattleSide(game, 0, 0, 0, 0);
        // With startupLevel 0 the clock reads zero.
        assertEquals(0, BattleSide.currentMillis());
        Emulator.shown(splash);
        assertTrue(splash.isShown());
        splash.run();
        assertEquals(2048L, ((Long) Emulator.get("clockBase")).longValue());
        assertEquals(1, ((Integer) Emulator.get("startupLevel")).intValue());
        assertEquals(prepared + 1, game.prepared);
        assertEquals(started + 1, game.started);
    }

    @Test
    public void servicesAnswerOnlyAfterTheSplash() throws Exception {
        Emulator.HostGame game = before();
        Emulator.shown(new BattleSide(game, 0, 0, 0, 0));
        assertEquals(0L, BattleSide.currentMillis());
        // Both a class with an absolute path and a null class with a relative path give null
        // before the splash is done.
        assertNull(BattleSide.openResource(BattleSide.class, "/battle.txt"));
        assertNull(BattleSide.openResource(null, "battle.txt"));
        assertNull(BattleSide.getCurrentDisplayable());
        Emulator.set("startupLevel", Integer.valueOf(1));
        // Once startupLevel is 1 the same calls answer.
        assertTrue(BattleSide.currentMillis() > 0);
        assertNotNull(BattleSide.openResource(BattleSide.class, "/battle.txt"));
        assertNotNull(Display.getDisplay(game).getCurrent());
        assertSame(Display.getDisplay(game).getCurrent(), BattleSide.getCurrentDisplayable());
    }

    @Test
    public void integrityQueriesFailUnlessTheirEntryMatches() throws Exception {
        // clockBase fits one entry at a time, so making one check pass leaves the others failed.
        Emulator.behind(2, "expectedCheck2");
        assertFalse(BattleSide.isCheck2Failed());
        assertTrue(BattleSide.isCheck16Failed());
        assertTrue(BattleSide.isCheck18Failed());
        Emulator.behind(16, "expectedCheck16");
        assertFalse(BattleSide.isCheck16Failed());
        assertTrue(BattleSide.isCheck2Failed());
        Emulator.behind(18, "expectedCheck18");
        assertFalse(BattleSide.isCheck18Failed());
    }
}
