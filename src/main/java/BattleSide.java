/*
 * Runs one combatant's side of a battle screen and, through a second constructor, a startup splash
 * screen. The battle constructor lays out shared stage metrics, loads a terrain strip, builds the
 * actor sprite with an attached head or weapon group, and places it relative to the view's centre
 * line; computeGaps then measures the distance to the opponent. Static advanceScript takes the
 * next scripted turn, sets hits, critical and gauge targets on both sides, and beginTurn starts a
 * state machine that update (attack types 0 and 1) or updateAttack (all other types) steps once
 * per tick, spawning effects and draining gauges until attackDone is set. The splash path decrypts
 * an embedded blob with RC4 keyed by a SHA-1 digest, verifies it, and shows its image until run
 * has counted 32 frames of 64 ms, then raises startupLevel and starts the game. Several methods
 * compare hashString of an encodedStrings entry minus clockBase with a stored constant, and skip
 * their work or report failure on a mismatch.
 */
import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * As a Runnable, this class must provide run(). Every static field below is shared by all
 * instances, including the one held in opponent.
 */
public final class BattleSide extends FullCn implements Runnable {

    /**
     * The match that owns the sprite list, the clock (currentTime), the view geometry and the
     * shared effect sprites that every spawn method copies.
     */
    public BattleMatch gameState;
    /**
     * The other side of the battle. It is null while the first side is being built, but
     * computeGaps, both update machines and the gauge methods dereference it, so it must be set
     * before they run.
     */
    public BattleSide opponent;
    public Backdrop unit;
    public byte stance;
    /**
     * Turn state. 0 is idle and 1 waits out the start delay. After that, update and updateAttack
     * step through 2 (wind-up), 3 (strike), 4 (return, update only) and 5 (settle). update also
     * uses 7 to 10 for the hop sequences of stances 2, 6 and 7.
     */
    public byte mode = 0;
    /**
     * Tick counter inside mode 3 and modes 7 to 10. Every exit from those modes sets it back to 0,
     * so the frame tests of each sequence count from its start.
     */
    public int frame;
    public Sprite[] gaugeSprites = new Sprite[2];
    public Sprite focusSprite;
    /**
     * Left shift of the first terrain tile for facing 1 when the strip is cut to midX. cellCount
     * is rounded up, so this is zero or negative and hides the surplus of the partial tile behind
     * the centre edge.
     */
    public int gapStart = 0;
    /**
     * Drawn width of the terrain strip, cellCount * cellWidth capped at midX. It also fixes how
     * far from the centre line the actor stands.
     */
    public int stripWidth;
    /**
     * Layout metrics shared by both sides. Each battle constructor recomputes them from
     * match.viewHeight, so the side built last sets the values both sides draw with.
     */
    public static int stageHeight;
    public static int marginTop;
    public static int marginY;
    public static int cellSize;
    public static int baseY;
    /**
     * Left edge of the actor sprite at rest. updatePosition and every attack move are measured
     * from it.
     */
    public int originX;
    /**
     * Baseline the actor stands on, 6 px above the bottom of the stage band.
     */
    public int groundY;
    /**
     * Midpoint of the standing frame 0. The opposing side aims its effects here.
     */
    public int centerX;
    public int centerY;
    /**
     * Horizontal travel from this actor's strike pose to the opponent, filled by computeGaps. It
     * stays 0 until that runs.
     */
    public int gap;
    public int altGap;
    /**
     * Height above groundY at which hits land. Only stances 5 and 0 set it, to 26. When it is 0,
     * impacts use the opponent's centerY instead.
     */
    public int strikeHeight;
    /**
     * Gauge value before the current turn's change, recorded by advanceScript before it moves the
     * target.
     */
    public byte prevGauge;
    /**
     * Value the gauge animates toward in update: down while gaugeFalling, up while gaugeRising.
     */
    public byte gaugeTarget;
    public byte damage;
    /**
     * Displayed gauge value. drawTiledBar draws 2 px per point.
     */
    public byte gauge;
    public byte maxGauge;
    /**
     * beginGaugeDrop sets these, and update clears each one when gauge reaches gaugeTarget.
     */
    public boolean gaugeFalling = false;
    public boolean gaugeRising = false;
    /**
     * Taken from the current script entry. hits decides whether the opponent is damaged or only
     * dodges, and critical selects the stronger effect branches and the banner.
     */
    public boolean hits;
    public boolean critical;
    /**
     * Attack style derived from the weapon. Values 0 and 1 run in update's own machine and every
     * other value goes to updateAttack. The constructor also uses it to pick the spell frames.
     */
    public byte attackType;
    /**
     * Flash colour and countdown shared by both sides. flashScreen sets them, and every update
     * call decrements flashTicks, restoring colour 8968191 when it reaches zero.
     */
    public static int screenColor;
    public static boolean flashing;
    public static int flashTicks;
    /**
     * 0 for the side drawn left of the centre line. 1, used for team 2, is the mirrored side on
     * the right.
     */
    public byte facing;
    /**
     * Timestamp from gameState.currentTime that the timed waits of modes 1 and 5 measure against.
     * The gauge animation keeps pushing it forward.
     */
    public long startTime;
    /**
     * Index into cellTypes, so only 0 to 3 are valid.
     */
    public int terrainType;
    /**
     * Terrain tile frames. drawSegments reads cells[0] to cells[2], so at least three frames are
     * needed.
     */
    public Sprite[] cells;
    /**
     * Number of tiles drawn. It can be below cells.length when the strip is cut, and the flag
     * argument forces it to 10.
     */
    public int cellCount;
    public int cellWidth;
    public int cellHeight;
    public static final byte[] cellTypes;
    public static final String[] backgroundNames;
    /**
     * Display phase copied from the unit. It decides whether updateHead picks a head and whether
     * buildLayers builds weapon layers.
     */
    public byte phase;
    /**
     * The actor's animated sprite. Its frames are mirrored in place for facing 1, and a head or
     * weapon group is attached to it.
     */
    public Sprite2 actorSprite;
    /**
     * Angle in degrees for the floating bob, kept in 0 to 359.
     */
    public int angle;
    public Sprite2 spellGroup;
    public Sprite2 boneGroup;
    /**
     * Spell sprites spawned at frame 1 of mode 3 for types 3 to 8. Work after frame 1 runs only
     * while this is non-null.
     */
    public Sprite2[] spellSprites;
    /**
     * Orbit angle per orb in degrees, parallel to spellSprites.
     */
    public int[] angles;
    public int spellY;
    public int spellX;
    /**
     * One-frame group ("w17") that rings, labels and shock effects are copied from.
     */
    public Sprite2 ringGroup;
    /**
     * Head copies, one per actor frame, each with its own offset.
     */
    public Sprite2 headGroup;
    /**
     * Weapon layer group with one layer per actor frame. hasOverlay needs it to exist, and its
     * frame 5 seeds thrownGroup.
     */
    public Sprite2 weaponGroup;
    /**
     * Single-frame group built at the start of an overlay strike from weapon layer 5.
     */
    public Sprite2 thrownGroup;
    /**
     * Set when any side finishes a turn and cleared by beginTurn and clearScript. Both sides share
     * it, so it reports the last finished turn, not one side's turn.
     */
    public static boolean attackDone;
    /**
     * Two name lines that drawLabels hands to gameState.drawNames.
     */
    String[] labels;
    /**
     * Tile drawn with the middle piece cells[1]. The constructor leaves it on the tile that
     * touches the centre line.
     */
    public int highlightIndex = -1;
    /**
     * Head position tables with one (x, y) pair per actor frame, indexed by stance. y is measured
     * up from the frame's bottom edge.
     */
    public static final byte[][] headOffsets;
    public static final byte[][] rankHeadOffsets;
    /**
     * Head frame number set by updateHead; -1 means no head.
     */
    public byte headId = -1;
    /**
     * Palette passed when loading the head sprite.
     */
    public byte headPalette = 1;
    /**
     * One row of 21 layer ids per selectable weapon pose. selectFrames picks a row, and
     * layerOffsetRows holds the matching positions.
     */
    public static final byte[][] layerRows;
    public static final byte[][] layerOffsetRows;
    /**
     * Row chosen by selectFrames. It may alias a shared layerRows row, so any change is written
     * into a copy first.
     */
    public byte[] layerIds;
    public byte[] layerOffsets;
    /**
     * Weapon ids for which isAllowedState returns false.
     */
    public static final byte[] disallowedWeapons;
    public static final byte[] offsetTable;
    /**
     * Twenty check strings. loadResources fills each with the decimal text of a 32-bit value from
     * the decrypted data. paint then runs one entry per call through decodeString while startup is
     * below 1.
     */
    private static String[] encodedStrings;
    /**
     * Encrypted payload. loadResources replaces it with the decrypted bytes and then drops it.
     */
    private static byte[] data;
    /**
     * How many encodedStrings entries paint has decoded so far.
     */
    private int decodedCount = 0;
    /**
     * Frame period in milliseconds that run paces to (64).
     */
    private int dirtyFlag;
    /**
     * run stops once clockBase reaches this value (2048).
     */
    private long seedValue;
    /**
     * Sum of the nominal frame periods counted by run. Every check subtracts it from a string
     * hash, so the checks see whatever value run left behind.
     */
    private static long clockBase;
    private static MIDlet midlet;
    private Image image;
    /**
     * Version byte that decryptData requires at payload[0].
     */
    private byte alphaLevel = 2;
    /**
     * RC4 permutation of 0 to 255. initRc4 sets it up and rc4Crypt stirs it.
     */
    private final byte[] pixelBuffer = new byte[256];
    /**
     * RC4 indexes i and j. They are kept between rc4Crypt calls so the keystream continues where
     * it left off.
     */
    private int rc4I;
    private int columnCount;
    /**
     * SHA-1 chaining words A to E, in declared order from charIndex to drawWidth. hashBits counts
     * the bits already compressed in whole blocks.
     */
    private int charIndex;
    private int charLimit;
    private int cachedHash;
    private int drawY;
    private int drawWidth;
    private long hashBits;
    /**
     * Number of bytes waiting in blockBuffer for a full 64-byte block. colorBuffer holds the
     * 80-word message schedule.
     */
    private int blockPos;
    private byte[] blockBuffer;
    private int[] colorBuffer;
    private int guardState;
    /**
     * Zero during the splash; run raises it to 1 before starting the game. currentMillis,
     * openResource, getCurrentDisplayable and paint all test it.
     */
    private static int startupLevel;
    /**
     * Text that paint draws outlined at the top-left during the splash.
     */
    private static byte[] lookupBytes;
    /**
     * Check constants. A check reads the constant whose position in this list equals the
     * encodedStrings index it hashes: expectedCheck0 goes with entry 0, expectedKey (position 4)
     * with entry 4, and checksum (position 7) with entry 7.
     */
    private static int expectedCheck0 = 19526;
    private static long scrambleKey1 = 676402713;
    private static int expectedCheck2 = 19526;
    private static long scrambleKey3 = 533729915;
    private static int expectedKey = 635523310;
    private static long scrambleKey5 = -1867857405;
    private static int scrambleKey6 = -598366446;
    private static long checksum = -282501177;
    private static int scrambleKey8 = 801127972;
    private static long scrambleKey9 = -598366446;
    private static int scrambleKey10 = 323471318;
    private static long scrambleKey11 = 19526;
    private static int scrambleKey12 = -1634563036;
    private static long scrambleKey13 = -624049017;
    private static int scrambleKey14 = -1634563036;
    private static long scrambleKey15 = 1301250186;
    private static int expectedCheck16 = -1882539868;
    private static long scrambleKey17 = 323471318;
    private static int expectedCheck18 = -1262078932;
    private static long scrambleKey19 = 801127972;

    /**
     * Placeholder tables for the placeholder art: every actor set has 21 frames of 24x32, heads are
     * 12x12 and weapon layers 16x8. Terrain types 0 to 3 pick cell sets c0, c1 and c2.
     */
    static {
        // Maps terrain type to tile set. Types 1 and 3 share set c1.
        cellTypes = new byte[] {0, 1, 2, 1};
        backgroundNames = new String[] {"c0", "c1", "c2"};
        // Each row holds 21 (x, y) pairs, 42 bytes, one pair per actor frame. headOffsets has 12
        // rows, so stances must stay below 12.
        headOffsets = new byte[12][42];
        rankHeadOffsets = new byte[6][42];
        layerOffsetRows = new byte[11][42];
        // (x, y) per actor frame: heads sit 6 px in and 20 px up (18 px for the high-rank poses),
        // weapon layers 14 px in and 10 px up.
        for (int i = 0; i < 42; i += 2) {
            for (int row = 0; row < headOffsets.length; ++row) {
                headOffsets[row][i] = 6;
                headOffsets[row][i + 1] = 20;
            }
            for (int row = 0; row < rankHeadOffsets.length; ++row) {
                rankHeadOffsets[row][i] = 6;
                rankHeadOffsets[row][i + 1] = 18;
            }
            for (int row = 0; row < layerOffsetRows.length; ++row) {
                layerOffsetRows[row][i] = 14;
                layerOffsetRows[row][i + 1] = 10;
            }
        }
        // Row r draws weapon layer "w" + r on every actor frame.
        layerRows = new byte[][] {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
            {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3},
            {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
            {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5},
            {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
            {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7},
            {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8},
            {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9},
            {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
            {11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11}
        };
        // isAllowedState rejects weapon ids 13 and 14.
        disallowedWeapons = new byte[] {13, 14};
        offsetTable = new byte[] {};
        // Starts as 20 null slots that loadResources fills.
        encodedStrings = new String[20];
    }

  /**
   * Builds one side. linked is the side already built, or null, and its tiles may be reused. flag
   * forces tile set 0 and ten tiles. loadAssets runs first because the head and the weapon layers
   * built below depend on the phase and headId it sets.
   */
  public BattleSide(BattleMatch match, Backdrop backdrop, BattleSide linked, boolean flag) throws Exception {
    this.gameState = match;
    this.unit = backdrop;
    this.stance = backdrop.stance;
    this.opponent = linked;
    this.maxGauge = backdrop.maxGauge;
    this.prevGauge = backdrop.gauge;
    this.gauge = this.prevGauge;
    this.attackType = this.unit.attackTypeOf(this.unit.weaponId);
    this.loadAssets();
    // Two text lines plus 5 px, for example 25 for a line height of 10.
    BattleSide.cellSize = TextMetrics.lineHeight((byte) 0) * 2 + 5;
    BattleSide.marginY = 10;
    BattleSide.stageHeight = 60;
    // Spare height is the view height minus the fixed blocks: stageHeight once, cellSize twice and
    // marginY twice.
    int spare = match.viewHeight - BattleSide.stageHeight - BattleSide.cellSize * 2 - BattleSide.marginY * 2;
    if(spare > 60) {
      // Every unit of growth uses 5 px, because cellSize and marginY each count twice and
      // stageHeight once. For example, viewHeight 300 with lineHeight 10 gives spare 170 and grow
      // 22, capped to 10. That makes cellSize 35 and marginTop (170-50)/2 = 60.
      int grow = (spare - 60) / 5;
      if(grow > 10) {
        grow = 10;
      }

      BattleSide.cellSize += grow;
      BattleSide.marginY += grow;
      BattleSide.stageHeight += grow;
      BattleSide.marginTop = (spare - grow * 5) / 2;
    }
    else {
      // A spare of 0 to 60 keeps the default sizes and only centres them. For example, spare 30
      // gives marginTop 15.
      if(spare >= 0) {
        BattleSide.marginTop = spare / 2;
      }
      else {
        // When it does not fit, only the cell shrinks. marginY and stageHeight keep their defaults
        // of 10 and 60.
        BattleSide.cellSize = 18;
        BattleSide.marginTop = 0;
      }
    }

    // Top of the stage band below the name bar. With the worked numbers above this is 60 + 20 + 35
    // = 115.
    BattleSide.baseY = BattleSide.marginTop + BattleSide.marginY + BattleSide.cellSize;
    this.facing = (byte) (this.unit.team != 2 ? 0 : 1);
    // terrainAt must return 0 to 3 here, because the result indexes cellTypes.
    this.terrainType = match.terrainAt(backdrop.areaX, backdrop.areaY);
    byte cellType = BattleSide.cellTypes[this.terrainType];
    // Match flag 49 or the flag argument forces tile set 0.
    if(this.gameState.hasFlag(49) || flag) {
      cellType = 0;
    }

    // With the same tile set as the linked side, the array is copied but its Sprite elements stay
    // shared references.
    if(linked != null && cellType == BattleSide.cellTypes[linked.terrainType]) {
      this.cells = new Sprite[linked.cells.length];
      System.arraycopy(linked.cells, 0, this.cells, 0, this.cells.length);
      this.cellWidth = linked.cellWidth;
      this.cellHeight = linked.cellHeight;
    }
    else {
      Sprite2 cellSet = new Sprite2(BattleSide.backgroundNames[cellType], BattleSide.backgroundNames[0], (byte) 1);
      this.cellWidth = cellSet.width;
      this.cellHeight = cellSet.height;
      this.cells = cellSet.frames;
    }

    // flag uses 10 tiles whatever the frame count, and stripWidth follows from that.
    this.cellCount = this.cells.length;
    if(flag) {
      this.cellCount = 10;
    }

    this.stripWidth = this.cellCount * this.cellWidth;
    // A strip wider than half the view is cut to midX, with the tile count rounded up. For
    // example, midX 120 and cellWidth 16 give 7 full tiles plus a partial, so 8 tiles, and for
    // facing 1 gapStart = 120 - 128 = -8.
    if(this.cellWidth * this.cellCount > match.midX) {
      this.cellCount = match.midX / this.cellWidth;
      if(match.midX % this.cellWidth != 0) {
        ++this.cellCount;
      }

      if(this.facing == 1) {
        this.gapStart = match.midX - this.cellWidth * this.cellCount;
        this.highlightIndex = 0;
      }
      else {
        this.highlightIndex = 2;
      }

      this.stripWidth = match.midX;
    }

    // Whatever the branch above chose, the highlight ends on the tile against the centre line:
    // tile 0 for the right-hand side, the last tile for the left.
    if(this.facing == 1) {
      this.highlightIndex = 0;
    }
    else {
      this.highlightIndex = this.cellCount - 1;
    }

    // actorSprite must exist after this call, because every later step reads its frames.
    this.buildActor();
    int index;
    // Facing 1 replaces each frame with a copy made by new Sprite(frame, 1) and transformed about
    // its bottom-left anchor.
    if(this.facing == 1) {
      for(index = 0; index < this.actorSprite.frames.length; ++index) {
        this.actorSprite.frames[index] = new Sprite(this.actorSprite.frames[index], 1);
        this.actorSprite.frames[index].transform(Graphics.BOTTOM | Graphics.LEFT, this.actorSprite.width, this.actorSprite.height);
      }
    }

    this.groundY = BattleSide.baseY + BattleSide.stageHeight - 6;
    // Normally the actor stands 12 px inside the strip's outer end. Stance 4 with rank % 4 of 2 or
    // 3 uses -10, which puts it 22 px further from the centre.
    int shift = 12;
    if(this.stance == 4 && this.unit.rank % 4 >= 2) {
      shift = -10;
    }

    // The actor stands stripWidth-shift from the centre line. Facing 1 mirrors this about midX, and
    // stance 11 is pinned to maxX instead.
    this.originX = match.midX - (this.stripWidth - shift);
    // Example: midX 120, stripWidth 100 and shift 12 put originX at 32, and with a 24-px frame 0,
    // centerX at 44.
    this.centerX = this.originX + (this.actorSprite.frames[0].width >> 1);
    if(this.facing == 1) {
      if(this.stance == 11) {
        this.originX = this.gameState.maxX - this.actorSprite.width;
      }
      else {
        // With the same numbers and a 40-px sprite, originX is 120 + 88 - 40 = 168 and centerX
        // 196, the mirror of 44 about 120.
        this.originX = this.gameState.midX + (this.stripWidth - shift) - this.actorSprite.width;
      }

      this.centerX = this.originX + this.actorSprite.width - (this.actorSprite.frames[0].width >> 1);
    }

    // Half of frame 0's height above the ground line.
    this.centerY = this.groundY - (this.actorSprite.frames[0].height >> 1);
    this.gameState.addSprite(this.actorSprite);
    // Stance 11 sits 6 px lower. updatePosition repeats this rule, so the two places must stay in
    // sync.
    this.actorSprite.setPosition(this.originX, this.groundY - this.actorSprite.height);
    if(this.stance == 11) {
      this.actorSprite.setPosition(this.originX, this.groundY + 6 - this.actorSprite.height);
    }

    // Starts still, on frame 0. The attack modes choose animations later.
    this.actorSprite.animated = false;
    this.actorSprite.frameIndex = 0;
    if(this.stance == 5 || this.stance == 0) {
      this.strikeHeight = 26;
    }

    // headId comes from updateHead, which loadAssets ran at the start. -1 means no head.
    if(this.headId != -1) {
      String headPrefix;
      // Ids below 10 get a leading zero, so 2 loads "heads_02" and 14 loads "heads_14".
      if(this.headId >= 10) {
        headPrefix = "heads_";
      }
      else {
        headPrefix = "heads_0";
      }

      Sprite head = new Sprite(headPrefix + this.headId, this.headPalette);
      // One copy per actor frame, because each frame needs its own head offset.
      Sprite[] heads = new Sprite[this.actorSprite.frames.length];
      for(index = 0; index < this.actorSprite.frames.length; ++index) {
        heads[index] = new Sprite(head, 0);
      }

      this.headGroup = new Sprite2(heads);
      index = 0;
      while(index < this.actorSprite.frames.length) {
        int headX = BattleSide.headOffsets[this.stance][index << 1];
        byte headY = BattleSide.headOffsets[this.stance][(index << 1) + 1];
        // rankHeadOffsets has only 6 rows. The unit.stance < 6 test keeps the index in range,
        // since stance was copied from unit.stance at the start.
        if(this.unit.stance < 6 && this.unit.rank % 4 >= 2) {
          headX = BattleSide.rankHeadOffsets[this.stance][index << 1];
          headY = BattleSide.rankHeadOffsets[this.stance][(index << 1) + 1];
        }

        if(this.facing == 1) {
          // Mirroring measures x from the right edge: a 24-px frame, headX 6 and a 12-px head give
          // 24 - 6 - 12 = 6.
          headX = this.actorSprite.frames[index].width - headX - this.headGroup.width;
        }

        // y is counted from the frame's bottom. A 32-px frame, a 12-px head and headY 20 put the
        // head's top at offset 0 of that frame.
        this.headGroup.frames[index].setOffset(headX + this.actorSprite.frames[index].offsetX, this.actorSprite.frames[index].height - this.headGroup.height - headY + this.actorSprite.frames[index].offsetY);
        ++index;
      }

      // buildLayers below replaces attached with weaponGroup whenever it builds layers.
      this.actorSprite.attached = this.headGroup;
    }

    // The single ring frame is mirrored for facing 1, like the actor frames.
    Sprite[] rings = new Sprite[1];
    rings[0] = new Sprite("w17", true);
    if(this.facing == 1) {
      rings[0] = new Sprite(rings[0], 1);
      rings[0].transform(Graphics.TOP | Graphics.LEFT, rings[0].width, rings[0].height);
    }

    this.ringGroup = new Sprite2(rings);
    // Runs after the actor frames are final, since each layer offset is computed from an actor
    // frame's width, height and offsets.
    this.buildLayers();
    // The gauge segments and the cursor are taken from the match, not loaded per side.
    this.gaugeSprites[0] = this.gameState.gaugeSprites[0];
    this.gaugeSprites[1] = this.gameState.gaugeSprites[1];
    this.focusSprite = this.gameState.cursorSprite;
    // Weapon 35 spawns bones from this group in update's mode 3.
    if(this.unit.weaponId == 35) {
      this.boneGroup = new Sprite2("bone");
    }

    // Attack types 3/4, 5/6 and 7/8 choose spell frame sets A, B and C. Any other type leaves
    // spellGroup null.
    if(this.attackType != 3 && this.attackType != 4) {
      if(this.attackType == 5 || this.attackType == 6) {
        this.spellGroup = new Sprite2(this.gameState.spellFramesB);
      }
      else {
        if(this.attackType == 7 || this.attackType == 8) {
          this.spellGroup = new Sprite2(this.gameState.spellFramesC);
        }
      }
    }
    else {
      this.spellGroup = new Sprite2(this.gameState.spellFramesA);
    }
  }

  /**
   * This needs opponent and both actor sprites to be set. Frame 3, or frame 8 for stance 0, must
   * exist.
   */
  public final void computeGaps() {
    int pad = 5;
    // Example for facing 0: originX 32 and a 30-px strike frame give ownEdge 62. An opponent at
    // 150 with a 40-px sprite and a 24-px frame 0 gives 150 + 40 - 24 + 5 = 171, so gap is 109.
    int ownEdge = this.originX + this.actorSprite.frames[3].width;
    int otherEdge = this.opponent.originX + this.opponent.actorSprite.width - this.opponent.actorSprite.frames[0].width + pad;
    if(this.facing == 1) {
      ownEdge = this.originX + this.actorSprite.width - this.actorSprite.frames[3].width;
      otherEdge = this.opponent.originX + this.opponent.actorSprite.frames[0].width - pad;
    }

    // gap is the space between this actor's front edge and the opponent's, with 5 px of padding.
    // altGap differs from it only for stance 0.
    this.gap = otherEdge - ownEdge;
    this.altGap = this.gap;
    // Stance 0 measures from frame 8 to the middle of the opponent instead of its near edge.
    // Critical turns then travel altGap rather than gap.
    if(this.stance == 0) {
      if(this.facing == 1) {
        ownEdge = this.originX + this.actorSprite.width - this.actorSprite.frames[8].width;
        otherEdge = this.opponent.originX + (this.opponent.actorSprite.frames[0].width >> 1);
      }
      else {
        ownEdge = this.originX + this.actorSprite.frames[8].width;
        otherEdge = this.opponent.originX + this.opponent.actorSprite.width - (this.opponent.actorSprite.frames[0].width >> 1);
      }

      this.altGap = otherEdge - ownEdge;
    }
  }

  private final void buildActor() throws Exception {
    // integrity check: the frames are only built when it passes
    if(BattleSide.expectedKey != BattleSide.hashString(BattleSide.encodedStrings[4]) - BattleSide.clockBase) {
      return;
    }

    // Team 2 uses palette 2, team 1 uses 0, and any other team 1.
    String frameSet = null;
    byte palette = 1;
    if(this.unit.team == 2) {
      palette = 2;
    }

    if(this.unit.team == 1) {
      palette = 0;
    }

    // Ranks map onto a base pose set, mostly in pairs. For example, rank 7 gives 5 and ranks 24 to
    // 27 all give 8. A rank with no case, such as 44, keeps its own value.
    byte poseBase = this.unit.rank;
    switch(this.unit.rank) {
      case 0:
      case 1: {
        poseBase = 0;
        break;
      }
      case 2:
      case 3: {
        poseBase = 1;
        break;
      }
      case 4:
      case 5: {
        poseBase = 4;
        break;
      }
      case 6:
      case 7: {
        poseBase = 5;
        break;
      }
      case 8:
      case 9: {
        poseBase = 8;
        break;
      }
      case 10:
      case 11: {
        poseBase = 9;
        break;
      }
      case 12:
      case 13: {
        poseBase = 12;
        break;
      }
      case 14:
      case 15: {
        poseBase = 13;
        break;
      }
      case 16:
      case 17: {
        poseBase = 16;
        break;
      }
      case 18:
      case 19: {
        poseBase = 17;
        break;
      }
      case 20:
      case 21: {
        poseBase = 20;
        break;
      }
      case 22:
      case 23: {
        poseBase = 21;
        break;
      }
      case 24:
      case 25:
      case 26:
      case 27: {
        poseBase = 8;
        break;
      }
      case 28:
      case 29:
      case 30:
      case 31: {
        poseBase = 28;
        break;
      }
      case 32:
      case 33:
      case 34:
      case 35: {
        poseBase = 32;
        break;
      }
      case 36:
      case 37:
      case 38:
      case 39: {
        poseBase = 36;
        break;
      }
      case 40:
      case 41:
      case 42:
      case 43: {
        poseBase = 40;
        break;
      }
    }

    // Team 2 at rank 44 loads "ef44". Every other unit loads "pf" plus the base.
    if(this.unit.team == 2) {
      if(this.unit.rank != 44) {
        frameSet = "pf" + poseBase;
      }
      else {
        frameSet = "ef" + poseBase;
      }
    }
    else {
      frameSet = "pf" + poseBase;
    }

    // Four frame sets per stance by default. The branches below override this for stance 6 and for
    // some stances above a rank threshold.
    int setIndex = this.stance * 4;
    // Stance 3 normally loads "f12" and from rank 14 "f13". Stance 6 loads "f8" rather than "f24".
    if(this.stance == 6) {
      setIndex = 8;
    }

    if(this.stance == 0 && this.unit.rank >= 2) {
      setIndex = 1;
    }

    if(this.stance == 1 && this.unit.rank >= 6) {
      setIndex = 5;
    }

    if(this.stance == 3 && this.unit.rank >= 14) {
      setIndex = 13;
    }

    if(this.stance == 4 && this.unit.rank >= 18) {
      setIndex = 17;
    }

    this.actorSprite = new Sprite2(frameSet, "f" + setIndex, palette);
  }

  public final void showKnockout() {
    // The actor is taken off the stage and two effects are centred on centerX, standing on
    // groundY.
    this.gameState.removeSprite(this.actorSprite);
    Sprite2 effect = Sprite2.create(this.gameState.impactSprite, 0, 0, 0, 1, 100, (byte)0);
    effect.setPosition(this.centerX - (effect.width >> 1), this.groundY - effect.height);
    this.gameState.addSprite(effect);
    effect = Sprite2.create(this.gameState.effectSprite, 0, 0, -1, 1, 200, (byte)0);
    effect.setPosition(this.centerX - (effect.width >> 1), this.groundY - effect.height);
    this.gameState.addSprite(effect);
  }

  /**
   * Sets the flash shared by both sides. Every later update call decrements flashTicks until it
   * reaches zero.
   */
  public final void flashScreen(int color, int ticks, boolean flash) {
    BattleSide.flashing = flash;
    BattleSide.flashTicks = ticks;
    BattleSide.screenColor = color;

  }

  /**
   * Puts the actor back at originX on the ground line, undoing dashes, hops and the nudge from
   * resetPose.
   */
  public final void updatePosition() {
    this.actorSprite.setPosition(this.originX, this.groundY - this.actorSprite.height);
    if(this.stance == 11) {
      this.actorSprite.setPosition(this.originX, this.groundY + 6 - this.actorSprite.height);
    }
  }

  /**
   * Draws a 2-px line across row number row, of height hh, below baseY. thick puts it on the row's
   * top edge and otherwise it goes at the middle, for example baseY + 29 for row 1 with hh 20.
   */
  public static final void drawRowLines(Graphics g, int x, int w, int row, int hh, boolean thick) {
    if(thick) {
      g.fillRect(x, BattleSide.baseY + row * hh, w, 2);
    } else {
      g.fillRect(x, BattleSide.baseY + row * hh + (hh >> 1) - 1, w, 2);
    }
  }

  /**
   * Takes the unit's display phase and its two label lines from the Backdrop, then picks the head
   * frame for that phase.
   */
  private final void loadAssets() {
    this.phase = this.unit.phase;
    this.labels = this.unit.labels;
    this.updateHead();
  }

  /**
   * Steps a turn for attack types other than 0 and 1, once per update. Mode 1 waits 100 ms, mode 2
   * winds up for 10 ticks, mode 3 plays the type's strike, and mode 5 waits 500 ms before setting
   * attackDone.
   */
  public final void updateAttack()
  {
    switch (this.mode)
    {
      case 1:
        if (this.gameState.currentTime - this.startTime >= 100L)
        {
          this.actorSprite.setAnimation(1, false);
          this.mode = 2;
          this.actorSprite.playCount = 1;
          return;
        }
        break;
      
      case 2:
      {
        // First wind-up tick only. It spawns a marker above the actor unless the turn is critical
        // or the stance is 11, a splash under itself for type 6 or under the opponent for type 5,
        // and the banner, which showBanner limits to critical turns.
        if (this.actorSprite.tick == 0)
        {
          if ((!this.critical) && (this.stance != 11)) this.spawnMarker(this.centerX, this.groundY - this.actorSprite.frames[2].height, 100);
          if (this.attackType == 6) this.spawnSplashAt(this.centerX, this.groundY, true);
          if (this.attackType == 5) this.spawnSplashAt(this.opponent.centerX, this.groundY, true);
          this.showBanner();
        }
        this.actorSprite.tick += 1;
        // tick counts calls to this method, so the wind-up lasts 10 ticks before animation 2 and
        // mode 3.
        if (this.actorSprite.tick >= 10)
        {
          this.actorSprite.tick = 0;
          this.actorSprite.setAnimation(2, false);
          this.actorSprite.playCount = 1;
          this.mode = 3;
          return;
        }
        break;
      }
      
      case 3:
      {
        int targetX = this.opponent.centerX;
        
        // Without spellGroup the target is the opponent's center itself. With it, the target is
        // shifted left by half its width so the sprite is centered there.
        if (this.spellGroup != null)
        {
          targetX = this.opponent.centerX - (this.spellGroup.width >> 1);
        }
        
        // Half the opponent's standing width less 5, for example 7 for a 24-px frame.
        int spread = (this.opponent.actorSprite.frames[0].width >> 1) - 5;
        int count = 1;
        
        // Type 10 runs on a fixed timeline. Frame 0 flashes and spawns a bar. Frame 6 resolves the
        // hit or dodge and spawns a second bar kept in boneGroup. Frames 7 to 15 shake it, frames
        // 16 to 18 pull it back beside this actor and hide it, frame 19 bursts, and frame 36 ends
        // the strike.
        if (this.attackType == 10)
        {
          if (this.frame == 0)
          {
            this.flashScreen(14417960, 2, false);
            this.spawnBarAt(this.opponent.centerX, this.opponent.groundY, 100, (byte)7, 60);
          }
          
          if (this.frame == 6)
          {
            if (this.hits)
            {
              this.spawnBurstAt(this.opponent.centerX, this.groundY, true);
              this.spawnEffectAt(this.opponent.centerX, this.opponent.groundY - this.gameState.effectSprite.height, true);
              this.spawnImpactAt(this.opponent.centerX, this.opponent.centerY, true);
              this.gameState.shake(200, true);
              this.opponent.setFrameIndex(4);
              this.opponent.beginGaugeDrop();
            } else {
              this.opponent.resetPose();
            }
            // The new bar replaces boneGroup, so frames 7 to 18 move this sprite rather than the
            // bone frames.
            this.boneGroup = this.spawnBarAt(this.opponent.centerX, this.opponent.groundY, 100, (byte)7, 60);
            this.boneGroup.playCount = 0;
          }
          
          if ((this.frame > 6) && (this.frame <= 15))
          {
            // Even frames give +2 and odd frames -2, so the bar jumps 4 px every frame.
            int sign = (this.frame & 0x1) == 0 ? 1 : -1;
            this.boneGroup.offsetX = (2 * sign);
          }
          
          if (this.frame == 16)
          {
            // Slides half the gap to the left, whatever the facing.
            this.boneGroup.setPosition(this.boneGroup.x - (this.gap >> 1), this.boneGroup.y);
          }
          
          if (this.frame == 17)
          {
            this.boneGroup.setPosition(this.originX + 17, this.centerY - 5);
            this.actorSprite.setAnimation(3, false);
          }
          if (this.frame == 18)
          {
            this.boneGroup.visible = false;
          }
          if (this.frame == 19)
          {
            if (this.stance == 11)
            {
              this.actorSprite.setAnimation(4, false);
            }
            this.spawnBurst((byte)4, this.originX + 23, this.centerY + 3);
            if (this.hits)
            {
              this.gameState.shake(200, false);
            }
          }
          if (this.frame == 36)
          {
            // Returning skips the increment below, so the next attack starts again at frame 0.
            this.frame = 0;
            this.actorSprite.setAnimation(0, false);
            this.mode = 5;
            this.startTime = this.gameState.currentTime;
            return;
          }
          this.frame += 1;
          return;
        }
        
        // Types 11 and 12 skip both spell branches and go to the strike code below. Types 3, 4, 7
        // and 8 use the orb code and 5 and 6 the pillars. Any other type leaves through break with
        // frame and mode unchanged.
        if ((this.attackType != 11) && (this.attackType != 12))
        {
          if ((this.attackType != 3) && (this.attackType != 4) && (this.attackType != 7) && (this.attackType != 8))
          {
            if ((this.attackType != 5) && (this.attackType != 6))
            {
              break;
            }
            int pillarCount = 2;
            // Type 6 pillars slide step pixels per tick until their delay; gap 90 with delay 2
            // gives 45. Only type 6 moves by step, so type 5 (delay 1) does not slide.
            int travel = this.critical ? this.altGap : this.gap;
            int delay = 2;
            if (this.attackType == 5) delay = 1;
            int step = 0;
            if (delay != 0) step = travel / delay;
            // spellGroup is dereferenced from here on, so types 3 to 8 require it to be non-null.
            int columnX = this.facing == 1 ? this.centerX - this.spellGroup.width : this.centerX;
            if (this.attackType == 5) columnX = targetX;
            if (this.frame == 1)
            {
              this.spellX = targetX;
              this.spellY = (this.opponent.groundY - this.spellGroup.height);
              // Type 5 makes 2 pillars, or 3 when critical. Type 6 makes 3, or 6 when critical.
              if (this.attackType == 6)
              {
                pillarCount = 3;
                if (this.critical) pillarCount = 6;
              } else if (this.critical) {
                pillarCount = 3;
              }
              this.spellSprites = new Sprite2[pillarCount];
              int columnY = this.spellY;
              // Pillars stack upward, each overlapping the one below by 1 px; with 20-px pillars
              // the tops are spellY, spellY - 19 and spellY - 38. After the third, a second column
              // restarts at spellY, half a pillar width back toward this actor's side.
              for (int n = 0; n < this.spellSprites.length; n++)
              {
                this.spellSprites[n] = Sprite2.create(this.spellGroup, 0, 0, 0, -1, 100, (byte)0);
                this.spellSprites[n].setPosition(columnX, columnY);
                this.spellSprites[n].animated = false;
                this.spellSprites[n].overlay = true;
                this.gameState.addSprite(this.spellSprites[n]);
                columnY -= this.spellGroup.height - 1;
                if (n == 2)
                {
                  columnY = this.spellY;
                  columnX += (this.facing == 1 ? this.spellGroup.width >> 1 : -(this.spellGroup.width >> 1));
                }
              }
            }
            if ((this.frame > 1) && (this.spellSprites != null))
            {
              // Each frame the pillars snap to a random x within range of the target, where range
              // is half the opponent's width capped at 15. Pillar 3 rolls again for the second
              // column, and every pillar except the two column bottoms (0 and 3) adds up to 5 px
              // of sway.
              int range = this.opponent.actorSprite.frames[0].width >> 1;
              if (range > 15)
                range = 15;
              int hitX = targetX + Font.random(-range, range);
              
              for (int n = 0; n < this.spellSprites.length; n++)
              {
                if (n == 3)
                  hitX = targetX + Font.random(-range, range);
                this.spellSprites[n].tick += 1;
                int jitter = 0;
                
                if ((n != 0) && (n != 3))
                  jitter = Font.random(-5, 5);
                // After its delay a pillar follows hitX. Before that, type 6 pillars slide toward
                // the target and pillar 0 leaves an effect at its base each tick.
                if (this.spellSprites[n].tick > delay)
                {
                  if ((this.critical) && (this.attackType == 6))
                  {
                    // For a critical type 6, pillars stop updating after delay + 18. Exactly at
                    // that tick the first column is pushed left (-8) and the second right (+8).
                    // The three labels spawned alongside drift by 0, +6 and -6.
                    if (this.spellSprites[n].tick > delay + 18)
                      continue;
                    if (this.spellSprites[n].tick == delay + 18)
                    {
                      if (n >= 3)
                        this.spellSprites[n].velocityX = 8;
                      else {
                        this.spellSprites[n].velocityX = -8;
                      }
                      if (n == 0)
                      {
                        this.flashScreen(16777215, 9, true);
                        for (int label = 0; label < 3; label++)
                        {
                          int labelX = this.opponent.centerX - (this.ringGroup.width >> 1);
                          int labelY = this.opponent.groundY - this.spellSprites[0].height - (this.spellSprites[0].height >> 1);
                          
                          int drift = 0;
                          if (label == 1) {
                            drift = 6;
                          }
                          if (label == 2) {
                            drift = -6;
                          }
                          Sprite2 sprite = Sprite2.create(this.ringGroup, 0, drift, 0, 2, 100, (byte)0);
                          
                          sprite.setPosition(labelX, labelY);
                          sprite.overlay = true;
                          this.gameState.addSprite(sprite);
                        }
                      }
                    }
                  }
                  this.spellSprites[n].setPosition(hitX + jitter, this.spellSprites[n].y);
                  // For a critical type 5, the opponent sprite is pushed by tick - delay px per
                  // frame (1, then 2, then 3, and so on) while its offsetX is above -12. The end
                  // branch snaps it back to 0 with a shake.
                  if ((n == 0) && (this.critical) && (this.attackType == 5) && (this.opponent.unit.stance != 11) && (this.opponent.actorSprite.offsetX > -12))
                    this.opponent.actorSprite.offsetX -= this.spellSprites[n].tick - delay;
                }
                else
                {
                  if (this.attackType == 6)
                  {
                    this.spellSprites[n].setPosition(this.spellSprites[n].x + step, this.spellSprites[n].y);
                    if (n == 0)
                      this.spawnEffectAt(this.spellSprites[n].x, this.spellSprites[n].y + this.spellSprites[n].height - this.gameState.effectSprite.height, false);
                  }
                  // At tick == delay the pillar starts animating with playCount 3, or 6 when
                  // critical. Pillar 0 also triggers the opponent's reaction.
                  if (this.spellSprites[n].tick == delay)
                  {
                    this.spellSprites[n].animated = true;
                    this.spellSprites[n].playCount = 3;
                    if (this.critical) this.spellSprites[n].playCount += 3;
                    if (n == 0)
                    {
                      if (this.hits) {
                        this.opponent.setFrameIndex(8);
                      } else {
                        this.opponent.resetPose();
                      }
                      
                      if (this.critical)
                      {
                        this.opponent.setFrameIndex(20);
                        this.gameState.shake(300, false);
                      }
                    }
                  }
                }
              }
              
              // Pillar 0 disappearing ends the attack; damage is applied only when hits is true.
              if (!this.spellSprites[0].visible)
              {
                if (this.hits)
                {
                  if (this.opponent.actorSprite.offsetX != 0)
                  {
                    this.opponent.actorSprite.offsetX = 0;
                    this.gameState.shake(200, false);
                  }
                  this.spawnEffectAt(this.opponent.centerX - (this.gameState.effectSprite.width >> 1), this.opponent.groundY - this.gameState.effectSprite.height, false);
                  this.spawnImpactAt(this.opponent.centerX, this.opponent.centerY, false);
                  this.opponent.beginGaugeDrop();
                }
                this.frame = 0;
                this.actorSprite.setAnimation(0, false);
                this.mode = 5;
                this.startTime = this.gameState.currentTime;
                return;
              }
            }
            this.frame += 1;
            return;
          }
          
          // The orbit radius is spread but at least 20, so a 24-px opponent (spread 7) still gets
          // 20.
          int radius = spread < 20 ? 20 : spread;
          if (this.frame == 1)
          {
            int placeX = targetX;
            this.spellX = targetX;
            this.spellY = (this.opponent.groundY - this.spellGroup.height);
            
            if ((this.attackType == 4) || (this.attackType == 8)) {
              count = 3;
              this.spellY -= 5;
            }
            
            // A critical type 3 makes three orbs with radius 0, so their angles stay 0 and they
            // are lined up rather than placed on the orbit.
            if ((this.critical) && (this.attackType == 3)) {
              count = 3;
              radius = 0;
            }
            
            this.spellSprites = new Sprite2[count];
            this.angles = new int[count];
            
            for (int n = 0; n < this.spellSprites.length; n++)
            {
              // Orbs start 120 degrees apart (0, 120, 240). With radius 0 (critical type 3) all
              // angles stay 0.
              if (radius != 0) this.angles[n] = (n * 120);
              // A non-critical type 4 rotates its start angles by 210, giving 210, 330 and 90.
              if ((!this.critical) && (this.attackType == 4)) this.angles[n] = ((this.angles[n] + 210) % 360);
              this.spellSprites[n] = Sprite2.create(this.spellGroup, 0, 0, 0, 3, 100, (byte)0);
              
              if ((this.attackType != 8) && (this.attackType != 4))
              {
                if (this.critical)
                {
                  // These start one gap left of the target and move right at gap / 4 per tick,
                  // for example 10 for a gap of 40. Frame 5 snaps them into place and stops
                  // them.
                  this.spellSprites[n].setPosition(placeX - this.gap, this.opponent.groundY - this.spellSprites[n].height);
                  this.spellSprites[n].velocityX = (this.gap / 4);
                  this.spellSprites[n].playCount = -1;
                } else {
                  this.spellSprites[n].setPosition(placeX, this.opponent.groundY - this.spellSprites[n].height);
                }
                placeX = n == 0 ? targetX + spread : targetX - spread;
              }
              else
              {
                // Orbs of types 4 and 8 sit on a flattened ellipse, with the vertical offset cut
                // to a third. With sin scaled by 1024, as the >> 10 implies, radius 20 at 90
                // degrees puts the orb 6 px below spellY.
                this.spellSprites[n].setPosition(this.spellX + (radius * MathUtil.cos(this.angles[n]) >> 10), this.spellY + (radius * MathUtil.sin(this.angles[n]) / 3 >> 10));
              }
              
              this.spellSprites[n].overlay = true;
              this.gameState.addSprite(this.spellSprites[n]);
            }
            // A dodge shows at once. A non-critical type 7 hit flashes black for 18 ticks.
            if (!this.hits) {
              this.opponent.resetPose();
            } else if ((!this.critical) && (this.attackType == 7)) {
              this.flashScreen(0, 18, true);
            }
          }
          if ((this.critical) && ((this.attackType == 7) || (this.attackType == 3)) && (this.frame == 5))
          {
            // The sliding critical orbs snap into place here. With targetX 100 and spread 7 they
            // land at 100, 107 and 93, because placeX moves after each orb.
            int placeX = targetX;
            for (int n = 0; n < this.spellSprites.length; n++)
            {
              this.spellSprites[n].setPosition(placeX, this.opponent.groundY - this.spellSprites[n].height);
              placeX = n == 0 ? targetX + spread : targetX - spread;
              this.spellSprites[n].velocityX = 0;
              this.spellSprites[n].playCount = 2;
            }
          }
          
          if ((this.frame > 1) && (this.spellSprites != null))
          {
            // Critical type 7 re-aims orb 0 at a random x within the opponent's half-width every
            // frame, and drops an effect at that spot on every even frame.
            if ((this.critical) && (this.attackType == 7))
            {
              if (this.frame == 2)
              {
                this.spellSprites[0].playCount = 4;
                this.gameState.shake(600, false);
                this.flashScreen(0, 22, true);
                this.opponent.setFrameIndex(10);
              }
              int range = this.opponent.actorSprite.frames[0].width >> 1;
              
              int hitX = targetX + Font.random(-range, range);
              
              this.spellSprites[0].setPosition(hitX, this.spellSprites[0].y);
              
              if ((this.frame & 0x1) == 0)
              {
                Sprite2 sprite = Sprite2.create(this.gameState.effectSprite, 0, 0, -1, 1, 200, (byte)0);
                sprite.setPosition(hitX, this.opponent.groundY - sprite.height);
                sprite.overlay = true;
                this.gameState.addSprite(sprite);
              }
            }
            
            if ((this.attackType == 4) || (this.attackType == 8))
            {
              // At frame 2 every orb gets playCount 3, or 6 when critical.
              if (this.frame == 2)
              {
                for (int n = 0; n < this.spellSprites.length; n++)
                {
                  if (this.critical) {
                    this.spellSprites[n].playCount = 6;
                  } else {
                    this.spellSprites[n].playCount = 3;
                  }
                }
                if ((this.critical) && (this.attackType == 8))
                {
                  this.gameState.shake(900, false);
                  this.opponent.setFrameIndex(16);
                  this.flashScreen(0, 34, true);
                }
              }
              if ((this.critical) && (this.attackType == 4))
              {
                if (this.frame == 2)
                {
                  this.flashScreen(0, 34, true);
                }
                if (this.frame == 22)
                {
                  this.gameState.shake(500, false);
                  this.opponent.setFrameIndex(8);
                  this.spawnFlashAt(this.opponent.centerX, this.opponent.groundY, 500, false);
                }
              }
              
              for (int n = 0; n < this.spellSprites.length; n++)
              {
                this.spellSprites[n].setPosition(this.spellX + (radius * MathUtil.cos(this.angles[n]) >> 10), this.spellY + (radius * MathUtil.sin(this.angles[n]) / 3 >> 10));
                
                // Type 8, and type 4 when critical, advance 30 degrees per frame, which is one
                // revolution every 12 frames. The % 360 keeps angles in 0 to 359.
                if ((this.attackType == 8) || ((this.critical) && (this.attackType == 4))) this.angles[n] = ((this.angles[n] + 30) % 360);
                // Type 8 drops an effect under each orb on every sixth frame (6, 12 and so on).
                if ((this.attackType == 8) && (this.frame % 6 == 0))
                {
                  Sprite2 sprite = Sprite2.create(this.gameState.effectSprite, 0, 0, -1, 1, 200, (byte)0);
                  sprite.setPosition(this.spellSprites[n].x, this.spellSprites[n].y + this.spellSprites[n].height - sprite.height);
                  this.gameState.addSprite(sprite);
                }
              }
            }
            // Ends when the first orb becomes invisible. The opponent is only hit and drained when
            // hits is true.
            if (!this.spellSprites[0].visible)
            {
              if (this.hits)
              {
                if ((this.attackType == 3) || (this.attackType == 4)) this.spawnImpactAt(this.opponent.centerX, this.opponent.centerY, true);
                this.gameState.shake(100, false);
                this.opponent.setFrameIndex(2);
                if ((this.critical) && (this.attackType == 3))
                {
                  this.gameState.shake(200, false);
                  this.opponent.setFrameIndex(4);
                  this.gameState.playSound(3, 0);
                }
                
                this.spawnEffectAt(this.opponent.centerX, this.opponent.groundY - this.gameState.effectSprite.height, true);
                this.opponent.beginGaugeDrop();
              }
              this.frame = 0;
              this.actorSprite.setAnimation(0, false);
              this.mode = 5;
              this.startTime = this.gameState.currentTime;
              return;
            }
          }
          this.frame += 1;
          return;
        }
        
        // Types 11 and 12 measure from this centre to the opponent's. Centres 40 and 160 give
        // distance 120, quarter 30 and strikeX 100.
        int distance = this.opponent.centerX - this.centerX;
        int quarter = distance / 4;
        int strikeX = this.centerX + distance / 2;
        
        if (this.attackType == 11)
        {
          // Type 11 scatters markers within 20 px horizontally and 15 px vertically of the
          // opponent on frames 0 to 10. Frame 1 resolves the hit or dodge.
          if (this.frame <= 10)
          {
            this.spawnMarker(this.opponent.centerX + Font.random(-20, 20), this.opponent.centerY + Font.random(-15, 15), 50);
            
            if (this.frame == 1)
            {
              if (this.hits)
              {
                if (this.critical)
                {
                  this.flashScreen(0, 18, true);
                }
                this.gameState.shake(500, false);
                this.opponent.setFrameIndex(8);
              } else {
                this.opponent.resetPose();
              }
            }
          }
        }
        else if ((this.attackType == 12) && ((this.frame == 5) || (this.frame == 7) || (this.frame == 10)))
        {
          // strikeX is recomputed from the midpoint every frame, so in that example the type 12
          // bursts land at 100, 130 and 160, walking up to the opponent.
          if (this.frame == 7)
            strikeX += quarter;
          if (this.frame == 10)
            strikeX += quarter * 2;
          this.spawnBurstAt(strikeX, this.groundY, true);
          this.spawnFlashAt(strikeX, this.groundY, 200, false);
          this.gameState.shake(100, true);
          if ((this.critical) && (this.frame == 5)) {
            this.flashScreen(0, 18, true);
          }
        }
        // Frame 14 applies the damage for both types, and frame 20 ends the strike.
        if (this.frame == 14)
        {
          if (this.hits)
          {
            if (this.attackType == 12)
            {
              this.spawnImpactAt(this.opponent.centerX, this.opponent.centerY, true);
              this.gameState.shake(200, false);
              this.opponent.setFrameIndex(4);
            }
            this.opponent.beginGaugeDrop();
          } else if (this.attackType == 12) {
            this.opponent.resetPose();
          }
        }
        if (this.frame == 20)
        {
          this.frame = 0;
          this.actorSprite.setAnimation(0, false);
          this.mode = 5;
          this.startTime = this.gameState.currentTime;
          return;
        }
        this.frame += 1;
        return;
      }
      
      case 5:
        if (this.gameState.currentTime - this.startTime >= 500L)
        {
          attackDone = true;
          this.mode = 0;
          // Only the side with hits false tells the opponent to idle.
          if (!this.hits)
            this.opponent.idle();
        }
        break;
      
      default:
        break;
    }
  }
  
  /**
   * Places the effect's top-left corner at (x, y); callers subtract the effect's size themselves
   * to centre or ground it.
   */
  public final void spawnEffectAt(int x, int y, boolean overlay)
  {
    Sprite2 sprite = Sprite2.create(this.gameState.effectSprite, 0, 0, -1, 1, 200, (byte)0);
    sprite.setPosition(x, y);
    sprite.overlay = overlay;
    this.gameState.addSprite(sprite);
  }
  
  /**
   * Centred on x with its bottom edge on y, using burstSprite's size.
   */
  public final void spawnBurstAt(int x, int y, boolean overlay)
  {
    Sprite2 sprite = Sprite2.create(this.gameState.burstSprite, 0, 0, 0, 3, 100, (byte)0);
    sprite.setPosition(x - (this.gameState.burstSprite.width >> 1), y - this.gameState.burstSprite.height);
    sprite.overlay = overlay;
    this.gameState.addSprite(sprite);
  }
  
  /**
   * Same placement as spawnBurstAt, but measured from the spawned copy's own size.
   */
  public final void spawnSplashAt(int x, int y, boolean overlay)
  {
    Sprite2 sprite = Sprite2.create(this.gameState.splashSprite, 0, 0, 0, 3, 100, (byte)0);
    sprite.setPosition(x - (sprite.width >> 1), y - sprite.height);
    sprite.overlay = overlay;
    this.gameState.addSprite(sprite);
  }
  
  /**
   * A 24-px square bar of type 3 with its left edge at x and its middle at y.
   */
  public final Sprite2 spawnMarker(int x, int y, int life) {
    return spawnBarAt(x, y, life, (byte)3, 24);
  }
  
  /**
   * Has no frame group, so the type decides how it is drawn, and width and height are forced to
   * size (60 for the type 10 bars). The sprite is returned so callers can move it later.
   */
  public final Sprite2 spawnBarAt(int x, int y, int life, byte type, int size) {
    Sprite2 sprite = Sprite2.create(null, 0, 1, 0, 1, life, type);
    sprite.setPosition(x, y - size / 2);
    sprite.height = size;
    sprite.width = size;
    sprite.overlay = true;
    this.gameState.addSprite(sprite);
    return sprite;
  }
  
  /**
   * reversed only flips the sign of create's second argument, the slot that spawnRing fills with
   * its velocityX.
   */
  public final void spawnFlashAt(int x, int y, int life, boolean reversed)
  {
    Sprite2 sprite = Sprite2.create(null, reversed ? -3 : 3, 0, 0, 0, life, (byte)6);
    sprite.setPosition(x, y);
    sprite.overlay = true;
    this.gameState.addSprite(sprite);
  }
  
  /**
   * Centres the impact on (x, y) when the check passes; otherwise nothing is spawned.
   */
  public final void spawnImpactAt(int x, int y, boolean overlay)
  {
    // integrity check against the encoded string table
    if (expectedCheck0 != hashString(encodedStrings[0]) - clockBase) return;
    Sprite2 sprite = Sprite2.create(this.gameState.impactSprite, 0, 0, 0, 1, 100, (byte)0);
    int top = y - (sprite.height >> 1);
    if ((this.strikeHeight != 0) && (this.opponent.unit.stance != 11)) top = y - (sprite.height >> 1);
    sprite.setPosition(x - (sprite.width >> 1), top);
    sprite.overlay = overlay;
    this.gameState.addSprite(sprite);
  }
  
  /**
   * A type 2 burst at the opponent's centre, used on critical hits.
   */
  public final void spawnPlayerHit() {
    spawnBurst((byte)2, this.opponent.centerX, this.opponent.centerY);
  }
  
  /**
   * A frame-less sprite of the given type with its top-left at (x, y) and life 400, or nothing
   * when the check fails.
   */
  public final void spawnBurst(byte type, int x, int y)
  {
    // integrity check against the encoded string table
    if (scrambleKey17 != hashString(encodedStrings[17]) - clockBase) return;
    Sprite2 sprite = Sprite2.create(null, 0, 0, 0, 1, 400, type);
    sprite.setPosition(x, y);
    sprite.overlay = true;
    this.gameState.addSprite(sprite);
  }
  
  /**
   * ringGroup must be non-null when count is above 0. Sprite 0 sits at y, sprite 1 half a height
   * higher drifting +2, and sprite 2 half a height lower drifting -2. Every sprite after the first
   * is offset 10 pixels toward the facing side, and sprites beyond the third reuse the first one's
   * y.
   */
  public final void spawnRing(int count, int x, int y, int velocityX, int life) {
    for (int n = 0; n < count; n++)
    {
      int ringX = this.facing == 1 ? x - this.ringGroup.width : x;
      int driftY = 0;
      int ringY = y - (this.ringGroup.height >> 1);
      if (n != 0) ringX += (this.facing == 1 ? 10 : -10);
      if (n == 1) { driftY = 2; ringY -= this.ringGroup.height >> 1; }
      if (n == 2) { driftY = -2; ringY += this.ringGroup.height >> 1; }
      Sprite2 sprite = Sprite2.create(this.ringGroup, velocityX, driftY, 0, 1, life, (byte)0);
      sprite.setPosition(ringX, ringY);
      sprite.overlay = true;
      this.gameState.addSprite(sprite);
    }
  }

	/**
	 * Per-tick step for one side, in this order: flash countdown, gauge animation, the attack
	 * machine (its own for types 0 and 1, updateAttack otherwise), then the idle bob.
	 */
	public final void update() {
		// flashTicks counts ticks down; flashing is cleared only on the tick it reaches zero.
		if (flashTicks > 0) {
			flashTicks--;
			if (flashTicks == 0) {
				flashing = false;
				screenColor = 8968191;
			}
		}

		// The gauge falls 4 per tick, 8 when the attacking side's unit is in stance 11, and 99
		// against type 11; from 50 to 30 takes five ticks at 4. It clamps at the target, and a
		// target of 0 or less shows the knockout.
		if (gaugeFalling && gauge > gaugeTarget) {
			if (opponent.attackType == 11) {
				gauge -= 99;
			} else if (opponent.unit.stance == 11) {
				gauge -= 8;
			} else {
				gauge -= 4;
			}

			if (gauge <= gaugeTarget) {
				gauge = gaugeTarget;
				gaugeFalling = false;
				if (gaugeTarget <= 0) {
					showKnockout();
				}
			}

			// Pushing the attacking side's startTime forward on each drain tick makes its settle
			// wait in mode 5 start only after the gauge stops.
			opponent.startTime = gameState.currentTime;
		}

		// Rises 4 per tick with the same clamp. This side's own startTime moves too, so its own
		// settle also waits for the rise.
		if (gaugeRising) {
			gauge += 4;
			if (gauge >= gaugeTarget) {
				gauge = gaugeTarget;
				gaugeRising = false;
			}

			startTime = gameState.currentTime;
		}

		if (attackType == 0 || attackType == 1) {
			switch (mode) {
				// After 200 ms, overlay weapons play animation 4 and other stances animation 1,
				// both going to mode 2. Stances 2, 6 and 7 instead start the hop sequence in mode
				// 7.
				case 1:
					if (gameState.currentTime - startTime >= 200L) {
						if (hasOverlay()) {
							actorSprite.setAnimation(4, false);
							mode = 2;
						} else if (stance == 2 || stance == 6 || stance == 7) {
							mode = 7;
						} else {
							actorSprite.setAnimation(1, false);
							mode = 2;
						}
					}
					break;
				case 2:
					boolean finished = false;
					// tick is reset to 0 whenever mode 2 exits, so this branch runs only on the
					// first tick of each wind-up.
					if (actorSprite.tick == 0) {
						// Stance 8 plays its wind-up three times while moving, with direction 1
						// for facing 1 and -1 otherwise. The direction goes back to 0 when the
						// wind-up ends.
						if (stance == 8) {
							spawnSplashAt(centerX, groundY, true);

							actorSprite.playCount = 3;
							actorSprite.direction = facing == 1 ? 1 : -1;
						} else {
							actorSprite.playCount = 1;
						}

						showBanner();
					}

					if (!critical && (stance == 0) && (unit.rank>=2) && actorSprite.animation == 2) {
						gameState.shake(600, true);
					}

					// The wind-up ends once playCount drops to 0 or below. Stance 0 shakes the
					// screen as it ends.
					if (actorSprite.playCount <= 0) {
						finished = true;
					}

					actorSprite.tick++;
					if (finished) {
						if (stance == 0) {
							gameState.shake(200, false);
						}

						if (stance == 8) {
							actorSprite.direction = 0;
						}

						actorSprite.tick = 0;
						mode = 3;
					}
					break;
				case 3:
					boolean done = false;
					boolean hit = false;
					int frameCount = 10;
					// Distance to move: altGap on critical turns, gap otherwise.
					int base = critical ? altGap : gap;
					// Overlay weapons (27 and 21) throw. Frame 0 builds thrownGroup and spawns it
					// 38 px before the opponent's centre; weapon 21 uses 30 px, centres it
					// vertically and gives it 6 loops. Frame 1 lands the hit, frame 5 adds a copy
					// centred on the opponent unless the weapon is 21, frame 7 plays the recovery,
					// and frame 16 leaves for mode 4.
					if (hasOverlay()) {
						if (frame == 0) {
							Sprite[] parts = new Sprite[1];
							// weaponGroup must have at least six frames.
							parts[0] = new Sprite(weaponGroup.frames[5], 0);
							if (facing == 1) {
								parts[0] = new Sprite(parts[0], 1);
								parts[0].transform(Graphics.TOP | Graphics.LEFT, parts[0].width, parts[0].height);
							}

							parts[0].offsetX = 0;
							parts[0].offsetY = 0;
							thrownGroup = new Sprite2(parts);
						}

						if (frame == 0) {
							Sprite2 effect = Sprite2.create(thrownGroup, 0, 0, 0, 1, 50, (byte) 0);
							int offsetX = facing == 1 ? 38 - thrownGroup.width : -38;
							effect.setPosition(opponent.centerX + offsetX, opponent.centerY - 35);
							if (isBonusState()) {
								int bonusOffsetX = facing == 1 ? 30 - thrownGroup.width : -30;
								effect.setPosition(opponent.centerX + bonusOffsetX, opponent.centerY - (thrownGroup.height >> 1));
								effect.playCount = 6;
							}

							gameState.addSprite(effect);
						}

						if (frame == 1) {
							hit = true;
							if (hits && !isBonusState()) {
								spawnRing(1, centerX + gap, strikeHeight != 0 ? opponent.groundY - strikeHeight : opponent.centerY, 0, 100);
							}
						}

						if (frame == 5 && !isBonusState()) {
							Sprite2 centered = Sprite2.create(thrownGroup, 0, 0, 0, 1, 50, (byte) 0);
							centered.setPosition(opponent.centerX - (thrownGroup.width >> 1), opponent.centerY - 12);
							gameState.addSprite(centered);
						}

						if (frame == 7) {
							if (isBonusState()) {
								actorSprite.setAnimation(6, false);
							} else {
								actorSprite.setAnimation(5, false);
							}

							actorSprite.playCount = 1;
						}

						// The overlay path leaves here at frame 16, because the generic exit below
						// is skipped while hasOverlay() is true. It leaves before the increment, so
						// the next attack starts again at frame 0.
						if (frame == 16) {
							frame = 0;
							mode = 4;
							break;
						}
					} else if (critical && stance == 0) {
						frameCount = 22;
						// On rank 2 and above, every later key frame shifts by 3 and the hop
						// height drops to 10. For example, the impact moves from frame 2 to frame
						// 5.
						boolean strong = unit.rank >= 2;
						int delay = strong ? 3 : 0;
						int lift = strong ? 10 : 20;
						if (frame == 0) {
							actorSprite.setAnimation(7, false);
							if (strong) {
								actorSprite.playCount = 1;
							}

							actorSprite.setPosition(originX + (base >> 1), actorSprite.y - lift);
						}

						if (frame == 2 + delay) {
							actorSprite.setAnimation(8, false);
							actorSprite.setPosition(originX + base, actorSprite.y + lift);
							spawnImpactAt(opponent.centerX, opponent.centerY, false);
							spawnBurstAt(opponent.centerX, groundY, true);
							gameState.shake(200, false);
							opponent.setFrameIndex(4);
						}

						if (frame == 10 + delay) {
							actorSprite.setAnimation(6, false);
						}

						if (frame == 14 + delay) {
							int ringX = actorSprite.x + ((facing == 1) ? 10 : actorSprite.frames[3].width - 10);
							actorSprite.setAnimation(2, false);
							spawnRing(3, ringX, groundY - strikeHeight, 0, 150);
							hit = true;
						}
					} else if (critical && stance == 4 && unit.rank < 18) {
						// Critical stance 4 below rank 18 dashes the full base at frame 1 with the
						// impact, changes animation at frame 9, and lands the hit with a burst at
						// frame 11. It finishes at frame 20.
						frameCount = 20;
						if (frame == 1) {
							spawnEffectAt(centerX - (gameState.effectSprite.width >> 1), groundY - gameState.effectSprite.height, false);
							spawnImpactAt(opponent.centerX, opponent.centerY, false);
							actorSprite.setAnimation(2, false);
							actorSprite.setPosition(originX + base, actorSprite.y);
							gameState.shake(200, false);
							opponent.setFrameIndex(4);
						}

						if (frame == 9) {
							actorSprite.setAnimation(3, false);
						}

						if (frame == 11) {
							actorSprite.setAnimation(7, false);
							spawnBurstAt(opponent.centerX, groundY, true);
							hit = true;
						}
					} else if (frame == 0) {
						// Every remaining case does all its work at frame 0 and then waits out the
						// default 10 frames.
						actorSprite.setAnimation(2, false);
						if (stance == 5) {
							if (critical) {
								spawnBurstAt(centerX, groundY, true);
							}

							spawnRing(critical ? 3 : 1, centerX, groundY - strikeHeight, gap, 300);
						}

						// A stance 4 turn can only reach this at rank 18 or above, because lower
						// ranks took the branch above. Ranks 18 and 19 burst at the opponent;
						// other ranks burst at this actor and send three rings.
						if (critical && (stance == 8 || stance == 4)) {
							if (unit.rank == 18 || unit.rank == 19) {
								spawnBurstAt(opponent.centerX, groundY, true);
							} else {
								spawnBurstAt(centerX, groundY, true);
								spawnRing(3, centerX, opponent.centerY, gap, 300);
							}
						}

						// Lunge distance: stance 0 moves half of base, stances 2 and 6 two thirds
						// of gap (60 px for a gap of 90), and stance 7 the full base, back onto
						// the ground line. Stances 5, 10 and 11 stay put, and all others move the
						// full base.
						if (stance == 0) {
							spawnEffectAt(centerX - (gameState.effectSprite.width >> 1), groundY - gameState.effectSprite.height, false);
							actorSprite.setPosition(originX + base / 2, actorSprite.y);
						} else if (stance != 2 && stance != 6) {
							if (stance == 7) {
								actorSprite.setPosition(originX + base, groundY - actorSprite.height);
								if (hits) {
									spawnBurstAt(opponent.centerX, groundY, true);
								}
							} else if (stance != 5 && stance != 10 && stance != 11) {
								actorSprite.setPosition(originX + base, actorSprite.y);
							}
						} else {
							actorSprite.setPosition(originX + gap * 2 / 3, actorSprite.y);
						}

						// Weapon 35 does not hit here; the bone code below hits at frame 2.
						if (unit.weaponId != 35) {
							hit = true;
						}
					}

					// Weapon 35 delays the hit to frame 2 and spawns bones at frame 0, plus at
					// frame 1 for stance 11. Each bone is shifted half a bone width per frame.
					if (unit.weaponId == 35) {
						if ((frame == 0 || (frame == 1 && stance == 11)) && boneGroup != null) {
							byte[] sequence = new byte[]{0, 1, 1, 1, 0};
							boneGroup.setSequence(sequence);
							Sprite2 bone = Sprite2.create(boneGroup, 0, 0, 0, 1, 100, (byte) 0);
							// The frame 0 bone lands half a bone width left of the opponent's
							// centre and the frame 1 bone exactly on it. For a 16-px bone that is
							// centre - 8 and centre + 0.
							bone.setPosition(opponent.centerX + frame * (boneGroup.width >> 1) - (boneGroup.width >> 1), groundY - boneGroup.height);
							bone.visible = true;
							gameState.addSprite(bone);
						}

						if (frame == 2) {
							hit = true;
						}
					}

					// Tested before the increment, so the default path runs frames 0 to 10, eleven
					// ticks, before finishing.
					if (frame >= frameCount) {
						done = true;
					}

					// A hit lands on the opponent when this side hits. Otherwise the opponent
					// only flinches through resetPose.
					if (hit) {
						if (hits) {
							gameState.shake(100, false);
							spawnImpactAt(opponent.centerX, strikeHeight != 0 ? opponent.groundY - strikeHeight : opponent.centerY, false);
							if ((stance == 2 || stance == 6) && !hasOverlay()) {
								spawnBurstAt(opponent.centerX, groundY, true);
							}

							if (critical) {
								gameState.shake(200, false);
								gameState.playSound(3, 0);
								spawnPlayerHit();
							}

							opponent.beginGaugeDrop();
							opponent.setFrameIndex(2);
						} else {
							opponent.resetPose();
						}
					}

					frame++;
					// The overlay path never leaves through this exit, only at its frame 16.
					if (done && !hasOverlay()) {
						frame = 0;
						// Stance 4 keeps its last animation when rank % 4 is 2 or 3.
						if (stance != 4 || unit.rank % 4 < 2) {
							actorSprite.setAnimation(3, false);
						}

						mode = 4;
						if (stance == 2 || stance == 6 || stance == 7) {
							mode = 10;
						}
					}
					break;
				// Return step: snaps the actor back, idles a dodging opponent, and starts the 150
				// ms settle.
				case 4:
					updatePosition();
					mode = 5;
					actorSprite.setAnimation(0, false);
					startTime = gameState.currentTime;
					if (!hits) {
						opponent.idle();
					}
					break;
				case 5:
					if (gameState.currentTime - startTime >= 150L) {
						attackDone = true;
						mode = 0;
					}
					break;
				// Stances 2, 6 and 7 run modes 7, 8, 3, 10, 9, 4. Modes 7 and 9 share this code,
				// and 8 and 10 share the next case. Mode 7 shows the banner and, on a critical
				// turn, lasts 10 ticks with a burst; mode 9 lasts 4 ticks. Stance 7 uses 4 ticks
				// in both.
				case 7:
				case 9:
					boolean attackAnim = critical && mode == 7;
					int totalTicks = attackAnim ? 10 : 4;
					if (stance == 7) {
						totalTicks = 4;
					}

					if (frame == 0) {
						if (mode == 7) {
							showBanner();
						}

						if (stance == 7) {
							actorSprite.setAnimation(1, false);
							updatePosition();
						} else if (attackAnim) {
							actorSprite.setAnimation(7, false);
							spawnBurstAt(centerX, groundY, true);
						} else {
							actorSprite.setAnimation(1, false);
							gameState.shake(100, true);
							// The non-critical approach steps a third of the gap, 30 px for a gap
							// of 90.
							actorSprite.setPosition(originX + gap / 3, actorSprite.y);
						}
					}

					frame++;
					if (frame == totalTicks) {
						frame = 0;
						if (mode == 7) {
							mode = 8;
						} else {
							mode = 4;
						}
					}
					break;
				case 8:
				case 10:
					// Lasts 4 ticks, or 2 for stance 7. Mode 10 first idles the opponent on a
					// dodge. Stance 7 jumps half the gap and 16 px up, a critical mode 8 leaves an
					// effect, and the others step to two thirds of the gap.
					totalTicks = stance == 7 ? 2 : 4;
					if (frame == 0) {
						if (!hits && mode == 10) {
							opponent.idle();
						}

						actorSprite.setAnimation(3, false);
						if (stance == 7) {
							actorSprite.setPosition(originX + (gap >> 1), actorSprite.y - 16);
						} else if (critical && mode == 8) {
							spawnEffectAt(centerX - (gameState.effectSprite.width >> 1), groundY - gameState.effectSprite.height, false);
						} else {
							gameState.shake(100, true);
							actorSprite.setPosition(originX + gap * 2 / 3, actorSprite.y);
						}
					}

					frame++;
					if (frame == totalTicks) {
						frame = 0;
						if (mode == 8) {
							mode = 3;
						} else {
							mode = 9;
						}
					}
			}
		} else {
			updateAttack();
		}

		// floating sprites bob along a sine curve
		if (actorSprite.floating && mode != 3) {
			// 2 * sin >> 10 stays within 2 px each way if sin peaks at 1024. The angle advances 10
			// degrees a tick, a 36-tick cycle, and the bob pauses during the strike (mode 3).
			actorSprite.bobOffset = 2 * MathUtil.sin(angle) >> 10;
			angle = (angle + 10) % 360;
		}

	}

	/**
	 * Applies the script entry at scriptIndex and returns false once the index reaches the queue
	 * size. Byte 0 picks the side, byte 1 == 0 makes it hit, and byte 2 == 0 makes it
	 * critical. Byte 5 is taken from the opponent's gauge and byte 6 is added to this side's
	 * gauge.
	 */
	public static final boolean advanceScript() {
		if (BattleMatch.scriptIndex >= BattleMatch.scriptQueue.size()) {
			return false;
		} else {
			byte[] entry = (byte[]) BattleMatch.scriptQueue.elementAt(BattleMatch.scriptIndex);
			// A byte 0 of 0 picks firstSide; any other value picks secondSide.
			BattleSide side = entry[0] == 0 ? BattleMatch.firstSide : BattleMatch.secondSide;
			side.hits = entry[1] == 0;
			side.critical = entry[2] == 0;
			side.opponent.damage = entry[5];
			side.opponent.prevGauge = side.opponent.gauge;
			// The target is cast back to a byte, so results outside -128..127 wrap. For example, a
			// gauge of 50 with damage 20 gives a target of 30.
			side.opponent.gaugeTarget = (byte) (side.opponent.gauge - side.opponent.damage);
			side.prevGauge = side.gauge;
			// The attacking side's own target moves by byte 6. beginGaugeDrop starts the rise only
			// if that target is above the current gauge.
			side.gaugeTarget = (byte) (side.gauge + entry[6]);
			side.beginTurn();
			return true;
		}
	}

	/**
	 * Empties the queue and rewinds the index, so advanceScript returns false until new entries
	 * arrive.
	 */
	public static final void clearScript() {
		attackDone = false;
		BattleMatch.scriptQueue.removeAllElements();
		BattleMatch.scriptIndex = 0;
	}

	/**
	 * Starts mode 1, timed from now, and shows this actor while hiding the opponent's actor
	 * sprite. Nothing happens when the check fails.
	 */
	private final void beginTurn() {
		// only start when the stored checksum matches the computed one
		if (checksum != hashString(encodedStrings[7]) - clockBase) {
			return;
		}

		attackDone = false;
		mode = 1;
		startTime = gameState.currentTime;
		actorSprite.visible = true;
		if (opponent != null) {
			opponent.actorSprite.visible = false;
		}

	}

	/**
	 * Shows a fixed frame; the attack code passes 2, 4, 8, 10, 16 and 20 to the side being hit.
	 */
	public final void setFrameIndex(int index) {
		actorSprite.frameIndex = index;
	}

	/**
	 * Called on the side being hit. It starts this side's fall and, if the attacking side's target
	 * is above its gauge, that side's rise; update does the stepping.
	 */
	public final void beginGaugeDrop() {
		gaugeFalling = true;
		if (opponent.gauge < opponent.gaugeTarget) {
			opponent.gaugeRising = true;
		}

	}

	public final void showBanner() {
		// Banners appear only for critical turns.
		if (!critical)
			return;

		// Centred on centerX, sitting frame 1's height above the ground. It comes with a 12-tick
		// flash of colour -1 that leaves flashing false.
		Sprite2 banner = Sprite2.create(gameState.bannerSprite, 0, 0, 0, 1, 100, (byte) 0);
		banner.setPosition(centerX - (banner.width >> 1), groundY - actorSprite.frames[1].height - banner.height);
		banner.visible = true;
		gameState.addSprite(banner);
		flashScreen(-1, 12, false);
	}

	/**
	 * Dodge: plays animation 3 (1 for stance 7) once and nudges the actor 4 px away from the
	 * centre line and 6 px up. idle or updatePosition puts it back.
	 */
	public final void resetPose() {
		actorSprite.setAnimation(3, false);
		if (stance == 7) {
			actorSprite.setAnimation(1, false);
		}

		actorSprite.playCount = 1;
		int deltaX = facing == 1 ? 4 : -4;
		actorSprite.setPosition(originX + deltaX, actorSprite.y - 6);
	}

	/**
	 * Standing animation at the rest position.
	 */
	public final void idle() {
		actorSprite.setAnimation(0, false);
		updatePosition();
	}

	/**
	 * Facing 1 draws the bar below baseY + stageHeight with a second colour set. Otherwise the bar
	 * ends at baseY.
	 */
	private final void drawNameBar(Graphics g) {
		// For facing 0 the bar is cellSize + marginY tall and ends at baseY; with cellSize 35,
		// marginY 20 and baseY 115 it is 55 px starting at 60. For facing 1 it starts at the
		// bottom of the stage band.
		int barTop = baseY;
		int barHeight = cellSize + marginY;
		int color1 = 3890583;
		int color2 = 6061751;
		int cornerR = 13;
		barTop -= barHeight;
		if (facing == 1) {
			barTop = baseY + stageHeight;
			color1 = 4195840;
			color2 = 11157567;
			cornerR = 14;
		}

		Painter.fillPanel(g, 0, barTop, gameState.viewWidth, barHeight, cornerR, color2, color1, 0, 5, 1, 12, 15);
	}

	public final void drawLabels(Graphics g, int deltaX, int deltaY) {
		int x = deltaX;
		int y = marginTop + deltaY;
		// (marginY - 10) / 2, which is 5 for marginY 20; the subtraction binds before the shift.
		int offset = marginY - 10 >> 1;

		if (facing == 1) {
			// Facing 1 labels go below the stage band and the gauge row.
			y = baseY + stageHeight + cellSize + deltaY;
		}

		g.setClip(0, 0, gameState.screenWidth, gameState.screenHeight);
		gameState.drawNames(g, labels, unit, opponent.unit, x,y + offset);
	}

	public final void drawGauge(Graphics g, int deltaX, int deltaY) {
		// The gauge row starts one cell above baseY for facing 0, and at the stage bottom for
		// facing 1 (5 px lower).
		int gaugeY = baseY - cellSize;
		if (facing == 1) {
			gaugeY = baseY + stageHeight;
		}

		drawNameBar(g);
		g.setClip(0, 0, gameState.screenWidth, gameState.screenHeight);
		int x = deltaX;
		int y = gaugeY + deltaY;
		// (cellSize - 5) / 4, which is 7 for cellSize 35, again because the subtraction binds
		// first.
		int pad = cellSize - 5 >> 2;
		if (facing == 1) {
			y += 5;
		}

		// The number is drawn first, and the bar starts after room for two glyphs, 1 px after
		// each, plus 2 px: 14 px for 5-px glyphs.
		Font.drawString(g, String.valueOf(gauge), x, y + 5, 0, Graphics.VCENTER | Graphics.LEFT);
		drawTiledBar(g, x + ((Font.glyphs[0].width + 1) * 2 + 2), y + pad - (gaugeSprites[0].height >> 1));
	}

	/**
	 * Two pixels are drawn per gauge point. For example, with 16-px segments a value of 20 gives
	 * 40 px: two full segments plus an 8-px partial. The maximum, maxGauge, is laid out the same
	 * way behind the fill.
	 */
	private final void drawTiledBar(Graphics g, int x0, int y0) {
		int segW = gaugeSprites[0].width;
		int segH = gaugeSprites[0].height;
		byte gaugeSegs = (byte) (gauge * 2 / segW);
		byte gaugePartial = (byte) (gauge * 2 % segW);
		byte maxSegs = (byte) (maxGauge * 2 / segW);
		byte maxPartial = (byte) (maxGauge * 2 % segW);
		int fillY = y0;
		int maxY = y0;
		int fillX = x0;
		int maxX = x0;

		int i;
		// i runs up to maxSegs inclusive, so the wrap at i == 2 also happens when the maximum has
		// exactly two full segments.
		for (i = 0; i <= maxSegs; i++) {
			// the bar wraps onto a second row after two segments
			if (i == 2) {
				// The fill moves to row two only when it has at least two full segments. With
				// gauge 20 and 16-px segments, the 8-px partial is drawn at the start of row two.
				if (i <= gaugeSegs) {
					fillX = x0;
					fillY += segH + 1;
				}

				maxY += segH + 1;
				maxX = x0;
			}

			if (i < maxSegs) {
				// The first segment of each row is clipped to drop its leftmost pixel column, and
				// the clip is then opened again.
				if (maxX == x0) {
					g.setClip(maxX + 1, maxY, segW - 1, segH);
				}

				gaugeSprites[1].draw(g, maxX, maxY);
				if (maxX == x0) {
					g.setClip(0, 0, gameState.viewWidth, gameState.screenHeight);
				}

				maxX += segW;
			}

			if (i < gaugeSegs) {
				if (fillX == x0) {
					g.setClip(fillX + 1, fillY, segW - 1, segH);
				}

				gaugeSprites[0].draw(g, fillX, fillY);
				if (fillX == x0) {
					g.setClip(0, 0, gameState.viewWidth, gameState.screenHeight);
				}

				fillX += segW;
			}
		}

		// Partials are clipped to their width, one pixel narrower at a row start, and drawn last,
		// the maximum before the fill so the fill lies on top.
		if (maxPartial != 0) {
			if (maxX == x0) {
				g.setClip(maxX + 1, maxY, maxPartial - 1, segH);
			} else {
				g.setClip(maxX, maxY, maxPartial, segH);
			}

			gaugeSprites[1].draw(g, maxX, maxY);
		}

		if (gaugePartial != 0) {
			if (fillX == x0) {
				g.setClip(fillX + 1, fillY, gaugePartial - 1, segH);
			} else {
				g.setClip(fillX, fillY, gaugePartial, segH);
			}

			gaugeSprites[0].draw(g, fillX, fillY);
		}

	}

	public final void drawSegments(Graphics g, int deltaX, int deltaY) {
		// Facing 0 draws from midX - stripWidth to midX, and facing 1 from midX outward. The clip
		// keeps the tiles inside that half.
		int baseX = deltaX + gameState.midX - stripWidth;
		int cellY = stageHeight + baseY - cells[0].height + deltaY;
		if (facing == 1) {
			baseX = deltaX + gameState.midX;
		}

		g.setClip(baseX, cellY, gameState.midX, cells[0].height);
		int cursorX = baseX + gapStart;

		// The tile against the centre line gets the middle piece, so only the outer end gets an
		// end piece: cells[0] at index 0 on the left side, cells[2] at the last index on the right
		// side.
		for (int i = 0; i < cellCount; i++) {
			if (i == highlightIndex) {
				cells[1].draw(g, cursorX, cellY);
			} else if (i == cellCount - 1) {
				cells[2].draw(g, cursorX, cellY);
			} else if (i == 0) {
				cells[0].draw(g, cursorX, cellY);
			} else {
				cells[1].draw(g, cursorX, cellY);
			}

			cursorX += cellWidth;
		}

	}

   public final void updateHead() {
      // Phase 0 keeps headId. Phase 2 also keeps it on ticks 2 and 3 of every four, and phases 7
      // and above never change it.
      if (this.phase == 0) {
         return;
      }

      if (this.phase == 2 && this.unit.tick % 4 >= 2) {
         return;
      }

      if (this.phase < 7) {
         // In unit.mode 2 the head follows counter: 1 to 9 give 0 to 8 (0 gives -1, no head), 10
         // to 19 give 2, 20 to 79 give 14, 80 to 94 give 9 to 23, and above 94 gives 14. Any other
         // mode gives 2.
         if (this.unit.mode != 2) {
            this.headId = 2;
         } else if (this.unit.counter < 10) {
            this.headId = (byte)(this.unit.counter - 1);
         } else if (this.unit.counter < 20) {
            this.headId = 2;
         } else if (this.unit.counter < 80) {
            this.headId = 14;
         } else if (this.unit.counter <= 94) {
            this.headId = (byte)(this.unit.counter - 80 + 9);
         } else if (this.unit.mode == 2) {
            this.headId = 14;
         } else {
            this.headId = 2;
         }
      }
   }

   public final void buildLayers() throws Exception {
      // Only phases 0, 2, 4 and 6 get weapon layers; other phases keep the head as the attached
      // group.
      if (this.phase == 0 || this.phase == 2 || this.phase == 6 || this.phase == 4) {
         this.selectFrames();
         // layerIds is null when actionGroup is not 1, 2 or 4. No layers are built then, and
         // actorSprite.attached is left as it was.
         if (this.layerIds == null) {
            return;
         }

         Sprite[] layers = new Sprite[this.layerIds.length];

         for(int i = 0; i < this.layerIds.length; ++i) {
            // Loads "w" plus each id, for example "w2".
            layers[i] = new Sprite("w" + this.layerIds[i], true);
         }

         if (this.facing == 1) {
            for(int i = 0; i < layers.length; ++i) {
               layers[i] = new Sprite(layers[i], 1);
               layers[i].transform(Graphics.TOP | Graphics.LEFT, layers[i].width, layers[i].height);

            }
         }

         this.weaponGroup = new Sprite2(layers);

         for(int i = 0; i < layers.length; ++i) {
            // layerOffsets holds an (x, y) pair per layer, so it needs twice as many entries as
            // layerIds.
            int offsetX = this.layerOffsets[i << 1];
            byte offsetY = this.layerOffsets[(i << 1) + 1];
            if (this.facing == 1) {
               // Mirrors the x offset inside each actor frame, the same way as the head.
               offsetX = this.actorSprite.frames[i].width - offsetX - this.weaponGroup.frames[i].width;
            }

            this.weaponGroup.frames[i].setOffset(offsetX + this.actorSprite.frames[i].offsetX, this.actorSprite.frames[i].height - this.weaponGroup.frames[i].height - offsetY + this.actorSprite.frames[i].offsetY);
         }

         this.actorSprite.attached = this.weaponGroup;
      }
   }

   /**
    * False when the check fails or the weapon is 13 or 14. selectFrames then picks the alternate
    * layer rows.
    */
   public final boolean isAllowedState() {
      if (expectedCheck0 != hashString(encodedStrings[0]) - clockBase) {
         return false;
      } else {
         for(int i = 0; i < disallowedWeapons.length; ++i) {
            if (this.unit.weaponId == disallowedWeapons[i]) {
               return false;
            }
         }

         return true;
      }
   }

   public final boolean hasOverlay() {
      if (this.weaponGroup == null) {
         return false;
      } else {
         // There is never an overlay until buildLayers has produced weaponGroup.
         return this.unit.weaponId == 27 || this.unit.weaponId == 21;
      }
   }

   /**
    * Weapon 21 is both an overlay weapon and this bonus variant of the throw.
    */
   public final boolean isBonusState() {
      return this.unit.weaponId == 21;
   }

   public final void shiftFrameIds() {
      if (!Backdrop.isAltAction(this.unit.weaponId)) {
         return;
      }

      // Ids 1, 4 and 7 become 2, 5 and 8 in a copy of the row, so that the shared layerRows
      // table stays as it is for every later selection.
      byte[] row = new byte[this.layerIds.length];
      System.arraycopy(this.layerIds, 0, row, 0, row.length);
      this.layerIds = row;
      for(int i = 0; i < this.layerIds.length; ++i) {
         if (this.layerIds[i] == 1) {
            this.layerIds[i] = 2;
         } else if (this.layerIds[i] == 4) {
            this.layerIds[i] = 5;
         } else if (this.layerIds[i] == 7) {
            this.layerIds[i] = 8;
         }
      }

   }

   /**
    * Action groups 1, 2 and 4 map to layer rows. unit.mode 2 takes rows 6, 7 and 8, or 9, 10 and
    * 11 when not allowed. Any other mode takes rows 0, 1 and 2 with the alternate-id shift, or 3,
    * 4 and 5 when not allowed. Offset rows follow the phase, and ticks 2 and 3 of every four
    * switch to a second set.
    */
   public final void selectFrames() {
      switch(Backdrop.actionGroup(this.unit.weaponId)) {
      case 1:
         if (this.unit.mode == 2) {
            if (this.isAllowedState()) {
               this.layerIds = layerRows[6];
            } else {
               this.layerIds = layerRows[9];
            }
         } else if (this.isAllowedState()) {
            this.layerIds = layerRows[0];
            this.shiftFrameIds();
         } else {
            this.layerIds = layerRows[3];
         }

         if (this.phase == 4) {
            this.layerOffsets = layerOffsetRows[4];
         } else if (this.phase == 0) {
            if (this.unit.tick % 4 < 2) {
               this.layerOffsets = layerOffsetRows[0];
            } else {
               this.layerOffsets = layerOffsetRows[9];
            }
         } else if (this.phase == 2 || this.phase == 6) {
            this.layerOffsets = layerOffsetRows[2];
         }
         break;
      case 2:
         if (this.unit.mode == 2) {
            if (this.isAllowedState()) {
               this.layerIds = layerRows[7];
            } else {
               this.layerIds = layerRows[10];
            }
         } else if (this.isAllowedState()) {
            this.layerIds = layerRows[1];
            this.shiftFrameIds();
         } else {
            this.layerIds = layerRows[4];
         }

         // Group 2 in phase 4 alternates offset rows 5 and 7; on row 7, layer 3 borrows layer 0's
         // id.
         if (this.phase == 4) {
            if (this.unit.tick % 4 < 2) {
               this.layerOffsets = layerOffsetRows[5];
            } else {
               this.layerOffsets = layerOffsetRows[7];
               // Written into a copy, so that the shared layerRows row stays as it is.
               byte[] row = new byte[this.layerIds.length];
               System.arraycopy(this.layerIds, 0, row, 0, row.length);
               this.layerIds = row;
               this.layerIds[3] = this.layerIds[0];
            }
         } else {
            this.layerOffsets = layerOffsetRows[8];
         }
         break;
      case 4:
         if (this.unit.mode == 2) {
            if (this.isAllowedState()) {
               this.layerIds = layerRows[8];
            } else {
               this.layerIds = layerRows[11];
            }
         } else if (this.isAllowedState()) {
            this.layerIds = layerRows[2];
            this.shiftFrameIds();
         } else {
            this.layerIds = layerRows[5];
         }

         if (this.phase == 4) {
            this.layerOffsets = layerOffsetRows[6];
         } else if (this.phase == 0) {
            if (this.unit.tick % 4 < 2) {
               this.layerOffsets = layerOffsetRows[1];
            } else {
               this.layerOffsets = layerOffsetRows[10];
            }
         } else if (this.phase == 2 || this.phase == 6) {
            this.layerOffsets = layerOffsetRows[3];
         }
         break;
      default:
         this.layerIds = null;
         break;
      }

   }

   // RC4 key schedule
   private void initRc4(byte[] key) {
      // Key schedule over the digest passed in. The signed byte sums are reduced with & 0xFF,
      // which equals reduction modulo 256.
      for(int i = 0; i < 256; ++i) {
         this.pixelBuffer[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         j = j + this.pixelBuffer[i] + key[i % key.length] & 0xFF;
         byte swap = this.pixelBuffer[i];
         this.pixelBuffer[i] = this.pixelBuffer[j];
         this.pixelBuffer[j] = swap;
      }

      // Resets both stream indexes, so the keystream starts from its first byte.
      this.rc4I = 0;
      this.columnCount = 0;
   }

   private static final int hashString(String text) {
      // Walks the bytes from last to first with hash = hash * 147 XOR byte, starting from 147. "7"
      // gives 147 * 147 = 21609, XOR 55 = 21598. Bytes above 127 are negative and sign-extend
      // before the XOR. getBytes uses the platform's default charset.
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int length = bytes.length;

         while(length > 0) {
            --length;
            hash = hash * 147 ^ bytes[length];
         }

         return hash;
      } catch (Exception e) {
         return hash;
      }
   }

   public static long currentMillis() {
      // Returns 0 until the splash has finished.
      if (startupLevel >= 1) {
         return System.currentTimeMillis();
      }

      return 0L;
   }

   public static InputStream openResource(Class owner, String name) {
      if (startupLevel >= 1) {
         if (owner != null) {
            return owner.getResourceAsStream(name);
         } else {
            // Without an owner, the name is made absolute ("a.png" becomes "/a.png") and loaded
            // through String's class. Before startup finishes, null is returned.
            if (!name.startsWith("/")) {
               name = new StringBuffer().append("/").append(name).toString();
            }

            return "".getClass().getResourceAsStream(name);
         }
      } else {
         return null;
      }
   }

   private String decodeString(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      int key = 0;

      for(int i = 0; i < chars.length; ++i) {
         // Each char becomes (c - 1) XOR its index, because the subtraction binds first. For
         // example, "B" at index 0 becomes "A".
         chars[i] = (char)(chars[i] - 1 ^ key++);
      }

      return new String(chars);
   }

   // RC4 keystream applied to length bytes
   private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
      int i = this.rc4I;
      int j = this.columnCount;

      // Keystream step. XOR means the same call both encrypts and decrypts, and the output may be
      // a different array from the input.
      for(int k = 0; k < length; ++k) {
         i = i + 1 & 0xff;
         j = j + this.pixelBuffer[i] & 0xff;
         byte swap = this.pixelBuffer[i];
         this.pixelBuffer[i] = this.pixelBuffer[j];
         this.pixelBuffer[j] = swap;
         output[outOffset + k] = (byte)(input[inOffset + k] ^ this.pixelBuffer[this.pixelBuffer[i] + this.pixelBuffer[j] & 0xff]);
      }

      this.rc4I = i;
      this.columnCount = j;
   }

   // SHA-1 initial state
   private final void resetHash() {
      this.charIndex = 1732584193;
      this.charLimit = -271733879;
      this.cachedHash = -1732584194;
      this.drawY = 271733878;
      this.drawWidth = 0;
      this.hashBits = 0L;
      this.blockPos = 0;
      this.drawWidth = -1009589776;
      // finishHash drops these buffers, so resetHash must run before updateHash after every
      // digest.
      this.blockBuffer = new byte[64];
      this.colorBuffer = new int[80];
   }

   /**
    * Big-endian, most significant byte first.
    */
   private static void writeInt(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)(value >>> 24);
      buffer[offset + 1] = (byte)(value >>> 16);
      buffer[offset + 2] = (byte)(value >>> 8);
      buffer[offset + 3] = (byte)value;
   }

   // SHA-1 compression of one 64-byte block
   private void processBlock(byte[] block, int offset) {
      int[] words = this.colorBuffer;
      int i = 0;

      // Loads 16 big-endian words and expands them to 80 with a 1-bit rotate. Four sets of 20
      // rounds with the SHA-1 functions and constants follow, and the results are added into the
      // chaining words. The top byte needs no mask, because shifting left 24 drops its sign bits.
      for(int pos = offset; i < 16; ++i) {
         words[i] = block[pos] << 24 | (block[pos + 1] & 255) << 16 | (block[pos + 2] & 255) << 8 | block[pos + 3] & 255;
         pos += 4;
      }

      for(i = 16; i < 80; ++i) {
         int mixed = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
         words[i] = mixed << 1 | mixed >>> 31;
      }

      int a = this.charIndex;
      int b = this.charLimit;
      int c = this.cachedHash;
      int d = this.drawY;
      int e = this.drawWidth;
      int round;

      for(round = 0; round < 20; ++round) {
         int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 40; ++round) {
         int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 60; ++round) {
         int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      for(; round < 80; ++round) {
         int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      this.charIndex += a;
      this.charLimit += b;
      this.cachedHash += c;
      this.drawY += d;
      this.drawWidth += e;
      this.hashBits += 512L;
   }

   // pads the last block and writes the 20-byte digest
   private final void finishHash(byte[] output, int offset) {
      byte[] block = this.blockBuffer;
      if (block != null) {
         int pos = this.blockPos;
         // The bit length includes the buffered bytes: 3 pending bytes after one whole block give
         // 512 + 24 = 536.
         long bitCount = this.hashBits + (pos << 3);
         block[pos++] = -128;
         // After the 0x80 marker (-128) there may be no room for the 8-byte length before byte 56,
         // so an extra block is compressed first.
         if (pos > 56) {
            while(pos < 64) {
               block[pos++] = 0;
            }

            this.processBlock(block, 0);
            pos = 0;
         }

         while(pos < 56) {
            block[pos++] = 0;
         }

         // 64-bit big-endian bit length in the last 8 bytes.
         writeInt(block, 56, (int)(bitCount >> 32));
         writeInt(block, 60, (int)bitCount);
         this.processBlock(block, 0);
         // With the buffers dropped, a second call only rewrites the digest from the stored words.
         this.blockBuffer = null;
         this.colorBuffer = null;
      }

      writeInt(output, offset, this.charIndex);
      writeInt(output, offset + 4, this.charLimit);
      writeInt(output, offset + 8, this.cachedHash);
      writeInt(output, offset + 12, this.drawY);
      writeInt(output, offset + 16, this.drawWidth);
   }

   /**
    * Returns the 20-byte digest. resetHash is needed before hashing again.
    */
   private final byte[] digest() {
      byte[] result = new byte[20];
      this.finishHash(result, 0);
      return result;
   }

   private final void updateHash(byte[] input, int offset, int length) {
      // Tops up a partial block first. With blockPos 60 and 10 input bytes, 4 complete the block
      // and 6 are buffered. When length is below the free space, the bytes are simply appended.
      if (this.blockPos > 0) {
         int free = 64 - this.blockPos;
         if (length >= free) {
            System.arraycopy(input, offset, this.blockBuffer, this.blockPos, free);
            this.processBlock(this.blockBuffer, 0);
            this.blockPos = 0;
            offset += free;
            length -= free;
         }
      }

      while(length >= 64) {
         this.processBlock(input, offset);
         offset += 64;
         length -= 64;
      }

      System.arraycopy(input, offset, this.blockBuffer, this.blockPos, length);
      this.blockPos += length;
   }

   public static Displayable getCurrentDisplayable() {
      // null while the splash runs or when nothing is shown.
      return Display.getDisplay(midlet).getCurrent() == null ? null : (startupLevel < 1 ? null : Display.getDisplay(midlet).getCurrent());
   }

   private void incrementStartup() {
      ++startupLevel;
   }

   /**
    * Big-endian, giving a signed 32-bit result.
    */
   private static int readInt(byte[] buffer, int offset) {
      return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
   }

   // decrypts and verifies a payload: version byte, salt, RC4 body, SHA-1 check
   private byte[] decryptData(byte[] key, byte[] payload) {
      int length = payload.length;
      // Layout: version byte, 7 salt bytes, then an RC4 body. The RC4 key is SHA-1 of the salt
      // followed by key. The body holds a size, a marker of -1, the data, and a 20-byte SHA-1 over
      // the 8 header bytes plus everything before that digest. 36 = 8 + 8 + 20 is the smallest
      // accepted payload.
      if (length >= 36 && payload[0] == this.alphaLevel) {
         this.resetHash();
         this.updateHash(payload, 1, 7);
         this.updateHash(key, 0, key.length);
         this.initRc4(this.digest());
         byte[] plain = new byte[length - 8];
         this.rc4Crypt(payload, 8, plain, 0, length - 8);
         this.resetHash();
         this.updateHash(payload, 0, 8);
         // For a 136-byte payload the body is 128 bytes, the check covers its first 108 bytes
         // after the header, and 100 data bytes are copied out.
         this.updateHash(plain, 0, length - 28);
         byte[] check = this.digest();

         for(int i = 0; i < 20; ++i) {
            if (check[i] != plain[length - 28 + i]) {
               throw new IllegalArgumentException();
            }
         }

         // The result is sized by the stored size but receives length - 36 bytes. The marker must
         // be -1; otherwise, as with every failed step here, IllegalArgumentException is thrown.
         int size = readInt(plain, 0);
         int marker = readInt(plain, 4);
         byte[] result = new byte[size];
         if (marker == -1) {
            System.arraycopy(plain, 8, result, 0, length - 36);
            return result;
         } else {
            throw new IllegalArgumentException();
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   private byte[] loadData() {
      try {
         // The 16-byte key is built from the first 8 bytes of each of two decoded strings. Any
         // exception, including a failed check in decryptData, gives null.
         byte[] key = new byte[16];
         System.arraycopy(this.decodeString("3c6f7>c3").getBytes(), 0, key, 0, 8);
         System.arraycopy(this.decodeString("35<g=>ee").getBytes(), 0, key, 8, 8);
         return this.decryptData(key, data);
      } catch (Exception e) {
         return null;
      }
   }

   private void loadResources() {
      try {
         data = this.loadData();
         int pos = 0;

         // The first 80 bytes are 20 big-endian ints, stored as decimal text in encodedStrings;
         // bytes 80 onward form the image. A null or short result throws here and ends the MIDlet
         // through notifyDestroyed.
         for(int i = 0; i < encodedStrings.length; ++i) {
            encodedStrings[i] = new StringBuffer().append("").append((data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255).toString();
            pos += 4;
         }

         this.image = Image.createImage(data, 80, data.length - 80);
         data = null;
         if (this.image == null) {
            midlet.notifyDestroyed();
         }
      } catch (Exception e) {
         data = null;
         midlet.notifyDestroyed();
      }

   }

   private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
      if (expectedCheck2 != hashString(encodedStrings[2]) - clockBase) {
         return;
      } else {
         // Outlined text: black copies one pixel up, left, right and down, then white on top.
         // Anchor 20 is TOP | LEFT. Nothing is drawn when the check fails.
         graphics.setColor(0);
         graphics.drawString(text, x, y - 1, 20);
         graphics.drawString(text, x - 1, y, 20);
         graphics.drawString(text, x + 1, y, 20);
         graphics.drawString(text, x, y + 1, 20);
         graphics.setColor(16777215);
         graphics.drawString(text, x, y, 20);
      }
   }

   /**
    * Requires the MIDlet passed to the splash constructor to be a GameMIDlet.
    */
   public void finishGame() throws Exception {
      ((GameMIDlet)midlet).prepareGame();
      ((GameMIDlet)midlet).startGame();
   }

   /**
    * Per-frame hook that run calls before each repaint.
    */
   private void tick() {
   }

   /**
    * Splash constructor. It sets the 64 ms frame and the 2048 limit, resets clockBase, decrypts
    * the resources and shows this canvas. startLoop must be called for run to begin counting.
    */
   public BattleSide(MIDlet owner, int unused1, int unused2, int unused3, int unused4) {
      this.dirtyFlag = 64;
      this.seedValue = 2048L;
      clockBase = 0L;
      midlet = owner;
      this.loadResources();
      Display.getDisplay(midlet).setCurrent(this);
   }

   public void run() {
      // Only frames shown on screen count. Each adds 64 to clockBase whether or not it slept, so
      // starting from 0 the loop stops after 32 shown frames with clockBase at exactly 2048.
      while(clockBase < this.seedValue) {
         if (this.isShown()) {
            long start = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            int elapsed = (int)(System.currentTimeMillis() - start);
            if (elapsed < this.dirtyFlag) {
               try {
                  Thread.sleep((long)(this.dirtyFlag - elapsed));
               } catch (Exception e) {
               }

               clockBase += (long)this.dirtyFlag;
            } else {
               clockBase += (long)this.dirtyFlag;
            }
         }
      }

      // Startup is then marked complete and the game is started; exceptions from finishGame are
      // swallowed.
      this.incrementStartup();

      try {
         this.finishGame();
      } catch (Exception e) {
      }

   }

   /**
    * Runs run on a new thread, so the constructor returns before the splash ends.
    */
   public void startLoop() {
      (new Thread(this)).start();
   }

   public void paint(Graphics graphics) {
      if (startupLevel < 1) {
         // During the splash each paint decodes one more encodedStrings entry, so all 20 are
         // decoded after 20 paints. It then fills black, centres the image (anchor 3, HCENTER |
         // VCENTER) and outlines the text at (2, 2). After startup nothing is painted here.
         if (this.decodedCount < 20) {
            encodedStrings[this.decodedCount] = this.decodeString(encodedStrings[this.decodedCount]);
            ++this.decodedCount;
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(16777215);
         if (this.image != null) {
            graphics.drawImage(this.image, this.getWidth() / 2, this.getHeight() / 2, 3);
         }

         DrawEffect(graphics, new String(lookupBytes), 2, 2);
      }

   }

   /**
    * Each of these returns true when the check for its entry (16, 18 or 2) fails.
    */
   public static boolean isCheck16Failed() {
      return expectedCheck16 != hashString(encodedStrings[16]) - clockBase;
   }

   public static boolean isCheck18Failed() {
      return expectedCheck18 != hashString(encodedStrings[18]) - clockBase;
   }

   public static boolean isCheck2Failed() {
      return expectedCheck2 != hashString(encodedStrings[2]) - clockBase;
   }
}
