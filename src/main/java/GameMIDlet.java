/*
 * Drives the application. startApp builds a BattleSide splash once and starts its loop. The splash
 * calls prepareGame, which reads the battle text line by line into terrain rows, flags, two units
 * and the static script queue, then builds the BattleMatch. It then calls startGame, which shows
 * the battle and starts its thread. startGame needs prepareGame to have run, since battle is set
 * only there.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game: startApp shows the start-up splash, which calls prepareGame and startGame once it has
 * run. The battle comes from the resource /battle.txt, or the one the system property "battle"
 * names.
 */
public class GameMIDlet extends MIDlet {

    private BattleSide splash;
    BattleMatch battle;

    protected void startApp() {
        // startApp runs again on each resume after pauseApp; the null check keeps a single splash.
        if (this.splash == null) {
            this.splash = new BattleSide(this, 0, 0, 0, 0);
            this.splash.startLoop();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Reads the battle: "map" lines are terrain rows, "flags" the battle's flags, the two "unit"
     * lines the units (numbers, then "| name | weapon"), "entry" lines the script in order.
     */
    public void prepareGame() throws Exception {
        String name = System.getProperty("battle");
        String text = Sprite2.readText(name == null ? "/battle.txt" : name);
        Vector rows = new Vector();
        Backdrop[] units = new Backdrop[2];
        int unitCount = 0;
        int[] flags = new int[0];
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int bar = line.indexOf('|');
            // Only numbers before the first bar are read, so digits in a unit's name or weapon add
            // no values; a line with no bar is read whole.
            int[] values = Sprite2.numbers(bar < 0 ? line : line.substring(0, bar));
            // The keyword tests use startsWith, so any line beginning with the word counts, and
            // lines with none of the words are skipped.
            if (line.startsWith("map")) {
                byte[] row = new byte[values.length];
                for (int i = 0; i < values.length; ++i) {
                    row[i] = (byte) values[i];
                }
                rows.addElement(row);
            } else if (line.startsWith("flags")) {
                flags = values;
            } else if (line.startsWith("unit")) {
                // A unit line needs two bars; without the second, indexOf gives -1 and substring
                // throws. A third unit line overflows units and throws.
                int second = line.indexOf('|', bar + 1);
                units[unitCount++] = new Backdrop(values, new String[] {line.substring(bar + 1, second).trim(), line.substring(second + 1).trim()});
            } else if (line.startsWith("entry")) {
                byte[] entry = new byte[7];
                // An entry line needs at least seven numbers. Each is cut to a byte, so 200 damage
                // is stored as -56.
                for (int i = 0; i < 7; ++i) {
                    entry[i] = (byte) values[i];
                }
                BattleMatch.scriptQueue.addElement(entry);
            }
        }

        byte[][] terrain = new byte[rows.size()][];
        rows.copyInto(terrain);
        this.battle = new BattleMatch(units[0], units[1], terrain, flags);
    }

    public void startGame() {
        Display.getDisplay(this).setCurrent(this.battle);
        this.battle.start();
    }
}
