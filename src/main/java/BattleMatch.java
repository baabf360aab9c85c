/*
 * Runs a battle on a full-screen canvas. The constructor loads the shared sprites and builds two
 * BattleSide objects, linked as each other's opponent. start() then launches a thread whose loop
 * calls step(), repaint() and serviceRepaints() once per Sprite2.STEP milliseconds. step() updates
 * both sides, steps every sprite, drops finished effects, and when BattleSide.attackDone is set
 * asks BattleSide.advanceScript() for the next entry of the static scriptQueue; when none is left,
 * the script is cleared and the loop ends. paint() draws the background, terrain segments,
 * sprites, row lines, gauges and labels, all shifted by the current shake. The queue, index and
 * sides are static, so building another BattleMatch replaces the sides a running one reads.
 */
import com.hellomoto.fullscreen.FullCn;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The battle screen: both sides, the terrain under them, the effects on stage and the script
 * queue that the sides play one entry at a time.
 */
public final class BattleMatch extends FullCn implements Runnable {

    /** Script entries, byte[7] each: side, hit, crit, -, -, damage, drain. */
    public static Vector scriptQueue = new Vector();
    /**
     * Only step() changes it here, adding one for each entry that advanceScript() starts.
     */
    public static int scriptIndex;
    public static BattleSide firstSide;
    public static BattleSide secondSide;

    public int viewWidth;
    public int viewHeight;
    public int screenWidth;
    public int screenHeight;
    public int midX;
    public int maxX;
    /**
     * Read from BattleSide.currentMillis() once at the top of each loop pass, so step(), shake()
     * and paint() in that pass all see the same time.
     */
    public long currentTime;
    /** The gauge fill and the empty gauge behind it. */
    public Sprite[] gaugeSprites;
    public Sprite cursorSprite;
    public Sprite[] spellFramesA;
    public Sprite[] spellFramesB;
    public Sprite[] spellFramesC;
    public Sprite2 effectSprite;
    public Sprite2 impactSprite;
    public Sprite2 burstSprite;
    public Sprite2 splashSprite;
    public Sprite2 bannerSprite;
    /** False once the script has run out: the last frame stays. */
    public boolean running = true;
    /**
     * Kept in draw order; step() removes effect sprites once they turn invisible, while other
     * sprites stay until removeSprite() is called.
     */
    final Vector sprites = new Vector();
    private final byte[][] terrain;
    private final int[] flags;
    /**
     * An absolute time on currentTime's clock; paint() shakes while currentTime is below it.
     */
    private long shakeEnd;
    private boolean shakeVertical;

    /** terrain[y][x] is the terrain type of a map square. */
    public BattleMatch(Backdrop first, Backdrop second, byte[][] terrain, int[] flags) throws Exception {
        this.terrain = terrain;
        this.flags = flags;
        this.viewWidth = this.getWidth();
        this.viewHeight = this.getHeight();
        this.screenWidth = this.viewWidth;
        this.screenHeight = this.viewHeight;
        this.midX = this.viewWidth / 2;
        this.maxX = this.viewWidth;
        this.gaugeSprites = new Sprite[] {new Sprite("gauge", (byte) 0), new Sprite("gauge", (byte) 1)};
        this.cursorSprite = new Sprite("cursor", true);
        this.spellFramesA = new Sprite2("orb", "fx", (byte) 0).frames;
        this.spellFramesB = new Sprite2("pillar", "pillar", (byte) 0).frames;
        this.spellFramesC = new Sprite2("orb", "fx", (byte) 1).frames;
        this.effectSprite = new Sprite2("hit", "fx", (byte) 0);
        this.impactSprite = new Sprite2("impact", "fx", (byte) 0);
        this.burstSprite = new Sprite2("burst", "fx", (byte) 0);
        this.splashSprite = new Sprite2("burst", "fx", (byte) 1);
        this.bannerSprite = new Sprite2("banner");
        // Font.glyphs is static, and Font.drawString needs it set before any digits are drawn.
        Font.glyphs = new Sprite2("digits").frames;
        // The sky colour that update() goes back to after a flash.
        BattleSide.screenColor = 8968191;
        // The first side is built before the second exists, so it gets its opponent afterwards;
        // computeGaps() runs only once both sides point at each other.
        firstSide = new BattleSide(this, first, null, false);
        secondSide = new BattleSide(this, second, firstSide, false);
        firstSide.opponent = secondSide;
        firstSide.computeGaps();
        secondSide.computeGaps();
    }

    /**
     * Row first: terrain[y][x]. Rows come from separate map lines and may differ in length; an
     * out-of-range square throws ArrayIndexOutOfBoundsException.
     */
    public int terrainAt(int x, int y) {
        return this.terrain[y][x];
    }

    public boolean hasFlag(int flag) {
        // A linear scan; an empty flags array means no flag is set.
        for (int i = 0; i < this.flags.length; ++i) {
            if (this.flags[i] == flag) {
                return true;
            }
        }
        return false;
    }

    public void addSprite(Sprite2 sprite) {
        this.sprites.addElement(sprite);
    }

    public void removeSprite(Sprite2 sprite) {
        this.sprites.removeElement(sprite);
    }

    /** Shakes the screen for time ms, up and down when vertical, else side to side. */
    public void shake(int time, boolean vertical) {
        // A later call replaces the end time rather than adding to it, so a short shake started
        // during a long one cuts the long one short.
        this.shakeEnd = this.currentTime + time;
        this.shakeVertical = vertical;
    }

    /** Plays sound id ("/s" + id + ".wav") once and then repeats more times. */
    public void playSound(int id, int repeats) {
        try {
            Player player = Manager.createPlayer(BattleSide.openResource(BattleMatch.class, "/s" + id + ".wav"), "audio/x-wav");
            // The loop count is the number of plays in all, so repeats 0 plays once and repeats 2
            // plays three times.
            player.setLoopCount(repeats + 1);
            player.start();
        } catch (Exception e) {
            // A device that cannot play it plays the battle silently.
        }
    }

    /** A side's labels on one row in its team's colour: the name at the left, the weapon at the right. */
    public void drawNames(Graphics g, String[] labels, Backdrop own, Backdrop other, int x, int y) {
        g.setFont(TextMetrics.font((byte) 0));
        // Team 2 gets one colour and every other team the other; both labels are inset 4 pixels
        // from the row's edges.
        g.setColor(own.team == 2 ? 16764108 : 13430015);
        g.drawString(labels[0], x + 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(labels[1], x + this.viewWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
    }

    /** Starts the loop; the first script entry starts on the first step. */
    public void start() {
        // Setting attackDone first makes the first step() call advanceScript() at once, instead of
        // waiting for an attack to finish.
        BattleSide.attackDone = true;
        new Thread(this).start();
    }

    public void run() {
        // The pass that sets running to false still repaints, so the last drawn frame shows the
        // end state.
        while (this.running) {
            long start = System.currentTimeMillis();
            this.currentTime = BattleSide.currentMillis();
            this.step();
            this.repaint();
            this.serviceRepaints();
            // Sleeps off the rest of the step: if stepping and painting took 20 ms, it sleeps 30.
            // A pass slower than STEP starts the next one at once.
            long left = Sprite2.STEP - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** One battle step at currentTime: both sides, every sprite, then the next script entry. */
    void step() {
        firstSide.update();
        secondSide.update();
        // Walks backwards so that removeElementAt(i) cannot shift an unvisited sprite into slot i
        // and skip it.
        for (int i = this.sprites.size() - 1; i >= 0; --i) {
            Sprite2 sprite = (Sprite2) this.sprites.elementAt(i);
            sprite.step();
            if (sprite.effect && !sprite.visible) {
                this.sprites.removeElementAt(i);
            }
        }

        // attackDone gates the script: a new entry starts only once the current one reports done.
        if (BattleSide.attackDone) {
            if (BattleSide.advanceScript()) {
                ++scriptIndex;
            } else {
                // With no entry left, the queue is cleared and the run loop exits after this pass.
                BattleSide.clearScript();
                this.running = false;
            }
        }
    }

    protected void paint(Graphics g) {
        int deltaX = 0;
        int deltaY = 0;
        if (this.currentTime < this.shakeEnd) {
            // The offset flips sign every step. At 1030 ms, 1030 / 50 is 20, which is even, giving
            // +2; at 1080 ms it is 21, giving -2.
            int shift = (this.currentTime / Sprite2.STEP & 1) == 0 ? 2 : -2;
            if (this.shakeVertical) {
                deltaY = shift;
            } else {
                deltaX = shift;
            }
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // While flashing, odd flashTicks fill the screen white and even ones the sky colour, so
        // the flash blinks.
        g.setColor(BattleSide.flashing && (BattleSide.flashTicks & 1) != 0 ? 16777215 : BattleSide.screenColor);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        firstSide.drawSegments(g, deltaX, deltaY);
        secondSide.drawSegments(g, deltaX, deltaY);
        // The clip is reset to the whole screen here and again between the gauges, so each layer
        // draws against the full screen whatever clip the call before it left.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Pass 0 draws sprites without overlay and pass 1 those with it, so overlays land on top
        // of every other sprite; within a pass, vector order decides.
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < this.sprites.size(); ++i) {
                Sprite2 sprite = (Sprite2) this.sprites.elementAt(i);
                if (sprite.overlay == (pass == 1)) {
                    sprite.draw(g, deltaX, deltaY);
                }
            }
        }

        g.setColor(0);
        BattleSide.drawRowLines(g, 0, this.viewWidth, 0, BattleSide.stageHeight, true);
        BattleSide.drawRowLines(g, 0, this.viewWidth, 1, BattleSide.stageHeight, true);
        firstSide.drawGauge(g, deltaX, deltaY);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        secondSide.drawGauge(g, deltaX, deltaY);
        firstSide.drawLabels(g, deltaX, deltaY);
        secondSide.drawLabels(g, deltaX, deltaY);
    }
}
