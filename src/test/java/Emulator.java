/*
 * Starts MicroEmulator's headless host once with HostGame as its MIDlet, then swaps the bridge's
 * emulator for a wrapper that forwards storage, launcher, properties, resources and permissions to
 * the host but only counts notifyDestroyed, ignores destroyMIDletContext and refuses platform
 * requests. Tests call game() first; behind() then writes BattleSide's private statics through
 * get, set and hashString, setting clockBase to the hash of a chosen entry minus a named expected
 * field. battle() builds a match between those two behind() calls, and play() steps it with a
 * fixed time step. The statics of BattleSide and BattleMatch outlive each test, so every helper
 * resets the ones it relies on.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * Test helper: MicroEmulator's headless host running HostGame, with the host's notifyDestroyed
 * counted instead of carried out; and the protection's statics, set by reflection so that tests
 * start behind it.
 */
public class Emulator {

    /** The game as the host starts it, with prepareGame and startGame counted. */
    public static class HostGame extends GameMIDlet {
        /**
         * Set by startApp on the host's one instance and kept for the whole run; game() returns it
         * and uses it to tell whether the host has started yet.
         */
        static HostGame instance;
        int prepared;
        int started;
        /**
         * StartTest clears this so prepareGame and startGame only count; game() sets it back to
         * true on every call.
         */
        boolean real = true;

        /**
         * Only records the instance, so the host's start does not run the game's own start;
         * realStart runs that on demand.
         */
        protected void startApp() {
            instance = this;
        }

        void realStart() {
            super.startApp();
        }

        public void prepareGame() throws Exception {
            ++prepared;
            if (real) {
                super.prepareGame();
            }
        }

        public void startGame() {
            ++started;
            if (real) {
                super.startGame();
            }
        }
    }

    /**
     * Counts the wrapper's notifyDestroyed calls; tests read it before and after an action and
     * compare.
     */
    static int destroyed;

    public static synchronized HostGame game() throws Exception {
        // The host starts only once per run, since instance stays set afterwards; the method is
        // synchronized so two callers cannot both start it.
        if (HostGame.instance == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Emulator$HostGame"});
            final MicroEmulator host = MIDletBridge.getMicroEmulator();
            // Replaces the host's emulator in MIDletBridge, so calls the game makes through the
            // bridge go to this wrapper from now on.
            MIDletBridge.setMicroEmulator(new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
                public Launcher getLauncher() { return host.getLauncher(); }
                public String getAppProperty(String key) { return host.getAppProperty(key); }
                public java.io.InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
                public void notifyDestroyed(MIDletContext context) { ++destroyed; }
                public void destroyMIDletContext(MIDletContext context) { }
                public int checkPermission(String permission) { return host.checkPermission(permission); }
                public boolean platformRequest(String url) { return false; }
            });
        }
        // The tests' thread gets a context of its own, so that notifyDestroyed ends no real one.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        // Undoes a false left behind by an earlier test.
        HostGame.instance.real = true;
        return HostGame.instance;
    }

    /** Waits up to two seconds for the splash to be shown. */
    static void shown(BattleSide splash) throws InterruptedException {
        // 40 tries of 50 ms make the two seconds; it returns quietly if the splash never shows,
        // leaving the check to the caller.
        for (int i = 0; i < 40 && !splash.isShown(); ++i) {
            Thread.sleep(50);
        }
    }

    /**
     * Reads a static field only, as the target passed is null; private fields are opened first.
     */
    static Object get(String name) throws Exception {
        Field field = BattleSide.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = BattleSide.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Calls BattleSide's private hashString and unboxes the Integer it returns.
     */
    static int hash(String text) throws Exception {
        Method method = BattleSide.class.getDeclaredMethod("hashString", String.class);
        method.setAccessible(true);
        return ((Integer) method.invoke(null, text)).intValue();
    }

    /** Splash done, every entry filled, and clockBase set so that check entry passes. */
    static void behind(int entry, String expected) throws Exception {
        set("startupLevel", Integer.valueOf(1));
        // Field.get hands back the array reference itself, so writing its slots changes
        // BattleSide's entries in place.
        String[] strings = (String[]) get("encodedStrings");
        for (int i = 0; i < strings.length; ++i) {
            // Every entry gets a known text, e.g. entry 4 becomes "entry4", so its hash can be
            // computed here.
            strings[i] = "entry" + i;
        }
        set("clockBase", Long.valueOf(hash(strings[entry]) - ((Number) get(expected)).longValue()));
    }

    /** A fresh battle from the shipped data, built behind the protection, with its turns let in. */
    static BattleMatch battle() throws Exception {
        // Clears scripted entries and the read position so nothing queued by an earlier test is
        // played.
        BattleMatch.scriptQueue.removeAllElements();
        BattleMatch.scriptIndex = 0;
        // Entry 4 is made to pass while the game is prepared; entry 7 is made to pass afterwards.
        behind(4, "expectedKey");
        HostGame game = game();
        game.prepareGame();
        behind(7, "checksum");
        return game.battle;
    }

    /** A battle of units a and b (Backdrop values) on terrain types 0 and 1 playing entries. */
    static BattleMatch battle(int[] a, int[] b, int[] flags, byte[][] entries) throws Exception {
        game();
        BattleMatch.scriptQueue.removeAllElements();
        BattleMatch.scriptIndex = 0;
        behind(4, "expectedKey");
        // Both units stand on one terrain row {0, 1}; the two strings are the names handed to each
        // Backdrop.
        BattleMatch battle = new BattleMatch(new Backdrop(a, new String[] {"A", "a"}), new Backdrop(b, new String[] {"B", "b"}), new byte[][] {{0, 1}}, flags);
        for (int i = 0; i < entries.length; ++i) {
            BattleMatch.scriptQueue.addElement(entries[i]);
        }
        behind(7, "checksum");
        return battle;
    }

    /** Values of a unit: team, stance, rank, weapon, 30 HP, standing on x, with head and phase 4. */
    static int[] unit(int team, int stance, int rank, int weapon, int x) {
        // Twelve values; index 4 and 5 both hold 30, and indices 7 to 10 start at zero.
        return new int[] {team, stance, rank, weapon, 30, 30, x, 0, 0, 0, 0, 4};
    }

    /** Steps the battle until the script has run out, at most max steps; the steps taken. */
    static int play(BattleMatch battle, int max) {
        // Set before the first step, as every battle played here starts from it.
        BattleSide.attackDone = true;
        int steps = 0;
        // Time is moved forward by one Sprite2.STEP before each step; if the battle still runs
        // after max steps, max is returned.
        while (battle.running && steps < max) {
            battle.currentTime += Sprite2.STEP;
            battle.step();
            ++steps;
        }
        return steps;
    }
}
