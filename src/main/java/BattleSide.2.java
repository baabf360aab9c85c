import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;

public final class BattleSide extends FullCn implements Runnable {
  public static final byte[] cellTypes;
  public static final String[] backgroundNames;
  public static final byte[][] fontTable;
  public static final byte[][] poseFramesB;
  public static final byte[] offsetTable;

  private static int EXPECTED_HASH = 635523310;

  private static String[] encodedStrings;

  private static long clockBase;

  public BattleMatch gameState;
  public BattleSide linkedGame;
  public Backdrop background;
  public byte mode = 0;
  public byte side;
  public Sprite[] sprites = new Sprite[2];
  public Sprite2 actorSprite;
  public Sprite focusSprite;

  public int angle;
  public Sprite2 bodyGroup;
  public Sprite2 boneGroup;
  public int gapStart = 0;
  public byte columns;
  public Sprite2 fireButton;
  public Sprite2 labelGroup;
  public int offsetY;
  public boolean decaying = false;
  public boolean isLocked = false;
  public int highlightIndex = -1;
  public boolean active;
  public boolean attacking;
  public byte attackType;
  public byte animFrame = -1;
  public byte headFrame = 1;
  public int centerY;
  public int width;
  public int altWidth;
  public int charged;
  public byte prevGauge;
  public byte accelY;

  public byte facing;

  public int elapsedFrames;

  public Sprite[] cells;
  public int hitCount;
  public int cellWidth;
  public int cellHeight;

  public static int extraHeight;
  public static int marginX;
  public static int marginY;
  public static int cellSize;
  public static int baseY;
  public static int bonusTimer;
  public static boolean flashing;
  public static int comboCount;
  public int baseY2;

  public int originX;
  public int centerX2;

  private int cachedHash;

  public BattleSide(BattleMatch match, Backdrop backdrop, BattleSide linked, boolean flag) throws Exception {
    this.gameState = match;
    this.background = backdrop;
    this.side = backdrop.classId;
    this.linkedGame = linked;
    this.columns = backdrop.columns;
    this.prevGauge = backdrop.gauge;
    this.accelY = this.prevGauge;
    this.attackType = this.background.attackTypeOf(this.background.weaponId);
    this.loadAssets();
    // These layout values are static, so both sides share them and each constructor overwrites
    // them; the side built last decides the layout. The cell holds two text lines plus 5 px.
    BattleSide.cellSize = TextMetrics.lineHeight((byte) 0) * 2 + 5;
    BattleSide.marginY = 10;
    BattleSide.extraHeight = 60;
    // Spare height is the view height minus the fixed blocks: extraHeight once, cellSize twice and
    // marginY twice.
    int spare = match.viewHeight - BattleSide.extraHeight - BattleSide.cellSize * 2 - BattleSide.marginY * 2;
    if(spare > 60) {
      // Every unit of growth uses 5 px, because cellSize and marginY each count twice and
      // extraHeight once. For example, viewHeight 300 with lineHeight 10 gives spare 170 and grow
      // 22, capped to 10. That makes cellSize 35 and marginX (170-50)/2 = 60.
      int grow = (spare - 60) / 5;
      if(grow > 10) {
        grow = 10;
      }

      BattleSide.cellSize += grow;
      BattleSide.marginY += grow;
      BattleSide.extraHeight += grow;
      BattleSide.marginX = (spare - grow * 5) / 2;
    }
    else {
      if(spare >= 0) {
        BattleSide.marginX = spare / 2;
      }
      else {
        // When it does not fit, only the cell shrinks. marginY and extraHeight keep their defaults
        // of 10 and 60.
        BattleSide.cellSize = 18;
        BattleSide.marginX = 0;
      }
    }

    BattleSide.baseY = BattleSide.marginX + BattleSide.marginY + BattleSide.cellSize;
    byte facingValue = (byte) (this.background.team != 2 ? 0 : 1);
    this.facing = facingValue;
    this.elapsedFrames = match.stageIndex(backdrop.areaX, backdrop.areaY);
    byte cellType = BattleSide.cellTypes[this.elapsedFrames];
    if(this.gameState.hasFlag(49) || flag) {
      cellType = 0;
    }

    // When the cell type matches, the linked side's frames are reused. The array is copied, but
    // the Sprite objects in it are the same objects.
    if(linked != null && cellType == BattleSide.cellTypes[linked.elapsedFrames]) {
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

    this.hitCount = this.cells.length;
    // A true flag forces 10 cells, whatever the frame count, before the width clamp below.
    if(flag) {
      this.hitCount = 10;
    }

    this.offsetY = this.hitCount * this.cellWidth;
    // Cells are clamped to cover only midX, rounding up so no gap is left. For example, midX 100
    // and cellWidth 30 give 4 cells, and for facing 1, gapStart = 100-120 = -20.
    if(this.cellWidth * this.hitCount > match.midX) {
      this.hitCount = match.midX / this.cellWidth;
      if(match.midX % this.cellWidth != 0) {
        ++this.hitCount;
      }

      if(this.facing == 1) {
        this.gapStart = match.midX - this.cellWidth * this.hitCount;
        this.highlightIndex = 0;
      }
      else {
        this.highlightIndex = 2;
      }

      this.offsetY = match.midX;
    }

    // This runs after the clamp, so the highlighted cell is always an end cell: the first for
    // facing 1, the last otherwise.
    if(this.facing == 1) {
      this.highlightIndex = 0;
    }
    else {
      this.highlightIndex = this.hitCount - 1;
    }

    this.buildFrameGroup();
    int index;
    // For facing 1 each frame is replaced by a transformed copy, index by index. Later code reads
    // widths from these replaced frames.
    if(this.facing == 1) {
      for(index = 0; index < this.actorSprite.frames.length; ++index) {
        this.actorSprite.frames[index] = new Sprite(this.actorSprite.frames[index], 1);
        this.actorSprite.frames[index].transform(36, this.actorSprite.width, this.actorSprite.height);
      }
    }

    this.baseY2 = BattleSide.baseY + BattleSide.extraHeight - 6;
    int shift = 12;
    if(this.side == 4 && this.background.rank % 4 >= 2) {
      shift = -10;
    }

    // The actor stands offsetY-shift from the centre line. Facing 1 mirrors this about midX, and
    // side 11 is pinned to maxX instead.
    this.originX = match.midX - (this.offsetY - shift);
    this.centerX2 = this.originX + (this.actorSprite.frames[0].width >> 1);
    if(this.facing == 1) {
      if(this.side == 11) {
        this.originX = this.gameState.maxX - this.actorSprite.width;
      }
      else {
        this.originX = this.gameState.midX + (this.offsetY - shift) - this.actorSprite.width;
      }

      this.centerX2 = this.originX + this.actorSprite.width - (this.actorSprite.frames[0].width >> 1);
    }

    this.centerY = this.baseY2 - (this.actorSprite.frames[0].height >> 1);
    this.gameState.addSprite(this.actorSprite);
    // Side 11 sits 6 px lower. updatePosition repeats this rule, so the two places must stay in
    // sync.
    this.actorSprite.moveTo(this.originX, this.baseY2 - this.actorSprite.height);
    if(this.side == 11) {
      this.actorSprite.moveTo(this.originX, this.baseY2 + 6 - this.actorSprite.height);
    }

    this.actorSprite.animating = false;
    this.actorSprite.frameIndex = 0;
    if(this.side == 5 || this.side == 0) {
      this.charged = 26;
    }

    // Head resources use two-digit numbers, so 7 loads "heads_07" and 12 loads "heads_12".
    if(this.animFrame != -1) {
      String headPrefix;
      if(this.animFrame >= 10) {
        headPrefix = "heads_";
      }
      else {
        headPrefix = "heads_0";
      }

      Sprite head = new Sprite(headPrefix + this.animFrame, this.headFrame);
      Sprite[] heads = new Sprite[this.actorSprite.frames.length];
      for(index = 0; index < this.actorSprite.frames.length; ++index) {
        heads[index] = new Sprite(head, 0);
      }

      this.fireButton = new Sprite2(heads);
      index = 0;
      while(index < this.actorSprite.frames.length) {
        // Each row of the table holds an x,y pair per actor frame, so it needs at least twice as
        // many entries as there are frames.
        int headX = BattleSide.fontTable[this.side][index << 1];
        byte headY = BattleSide.fontTable[this.side][(index << 1) + 1];
        if(this.background.classId < 6 && this.background.rank % 4 >= 2) {
          headX = BattleSide.poseFramesB[this.side][index << 1];
          headY = BattleSide.poseFramesB[this.side][(index << 1) + 1];
        }

        if(this.facing == 1) {
          // Mirrored actors measure x from the right edge of the frame.
          headX = this.actorSprite.frames[index].width - headX - this.fireButton.width;
        }

        // The head's y is measured up from the bottom of the frame and then adds the frame's own
        // offsets.
        this.fireButton.frames[index].setOffset(headX + this.actorSprite.frames[index].offsetX, this.actorSprite.frames[index].height - this.fireButton.height - headY + this.actorSprite.frames[index].offsetY);
        ++index;
      }

      this.actorSprite.overlay = this.fireButton;
    }

    Sprite[] labels = new Sprite[1];
    int slot = 0;
    labels[slot] = new Sprite("w17", true);
    if(this.facing == 1) {
      labels[slot] = new Sprite(labels[slot], 1);
      labels[slot].transform(20, labels[slot].width, labels[slot].height);
    }

    this.labelGroup = new Sprite2(labels);
    this.buildLayers();
    this.sprites[0] = this.gameState.markerSprites[0];
    this.sprites[1] = this.gameState.markerSprites[1];
    this.focusSprite = this.gameState.cursorSprite;
    if(this.background.weaponId == 35) {
      this.boneGroup = new Sprite2("bone");
    }

    // Attack types 3/4, 5/6 and 7/8 choose status frame sets A, B and C. Any other type leaves
    // bodyGroup null.
    if(this.attackType != 3 && this.attackType != 4) {
      if(this.attackType == 5 || this.attackType == 6) {
        this.bodyGroup = new Sprite2(this.gameState.statusFramesB);
      }
      else {
        if(this.attackType == 7 || this.attackType == 8) {
          this.bodyGroup = new Sprite2(this.gameState.statusFramesC);
        }
      }
    }
    else {
      this.bodyGroup = new Sprite2(this.gameState.statusFramesA);
    }
  }

  /**
   * This needs linkedGame and both actor sprites to be set. Frame 3, or frame 8 for side 0, must
   * exist.
   */
  public final void computeGaps() {
    int pad = 5;
    int ownEdge = this.originX + this.actorSprite.frames[3].width;
    int otherEdge = this.linkedGame.originX + this.linkedGame.actorSprite.width - this.linkedGame.actorSprite.frames[0].width + pad;
    if(this.facing == 1) {
      ownEdge = this.originX + this.actorSprite.width - this.actorSprite.frames[3].width;
      otherEdge = this.linkedGame.originX + this.linkedGame.actorSprite.frames[0].width - pad;
    }

    // width is the gap between this actor's front edge and the opponent's, with 5 px of padding.
    // altWidth differs from it only for side 0.
    this.width = otherEdge - ownEdge;
    this.altWidth = this.width;
    if(this.side == 0) {
      if(this.facing == 1) {
        ownEdge = this.originX + this.actorSprite.width - this.actorSprite.frames[8].width;
        otherEdge = this.linkedGame.originX + (this.linkedGame.actorSprite.frames[0].width >> 1);
      }
      else {
        ownEdge = this.originX + this.actorSprite.frames[8].width;
        otherEdge = this.linkedGame.originX + this.linkedGame.actorSprite.width - (this.linkedGame.actorSprite.frames[0].width >> 1);
      }

      this.altWidth = otherEdge - ownEdge;
    }
  }

  private final void buildFrameGroup() throws Exception {
    // integrity check: the frames are only built when it passes
    if(BattleSide.EXPECTED_HASH != BattleSide.hashString(BattleSide.encodedStrings[4]) - BattleSide.clockBase) {
      // If the check fails, actorSprite stays unset, and the constructor reads it right after this
      // call.
      return;
    }

    String frameSet = null;
    int frameMode = 1;
    if(this.background.team == 2) {
      frameMode = 2;
    }

    if(this.background.team == 1) {
      frameMode = 0;
    }

    // Ranks pair up onto base poses. Ranks 24 to 27 reuse base 8, and any rank outside 0 to 43 is
    // used as it stands.
    byte poseBase = this.background.rank;
    switch(this.background.rank) {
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

    // Only team 2 at rank 44 uses the "ef" set.
    if(this.background.team == 2) {
      if(this.background.rank != 44) {
        frameSet = "pf" + poseBase;
      }
      else {
        frameSet = "ef" + poseBase;
      }
    }
    else {
      frameSet = "pf" + poseBase;
    }

    // Four frame sets per side by default. The branches below override this for side 6 and for
    // some sides above a rank threshold.
    int setIndex = this.side * 4;
    if(this.side == 6) {
      setIndex = 8;
    }

    if(this.side == 0 && this.background.rank >= 2) {
      setIndex = 1;
    }

    if(this.side == 1 && this.background.rank >= 6) {
      setIndex = 5;
    }

    if(this.side == 3 && this.background.rank >= 14) {
      setIndex = 13;
    }

    if(this.side == 4 && this.background.rank >= 18) {
      setIndex = 17;
    }

    this.actorSprite = new Sprite2(frameSet, "f" + setIndex, (byte) frameMode);
  }

  public final void addHudIcons() {
    // The actor is taken off the stage and two effects are centred on centerX2, standing on
    // baseY2.
    this.gameState.removeSprite(this.actorSprite);
    Sprite2 effect = Sprite2.spawn(this.gameState.impactFrames, 0, 0, 0, 1, 100, (byte)0);
    effect.moveTo(this.centerX2 - (effect.width >> 1), this.baseY2 - effect.height);
    this.gameState.addSprite(effect);
    effect = Sprite2.spawn(this.gameState.flashFrames, 0, 0, -1, 1, 200, (byte)0);
    effect.moveTo(this.centerX2 - (effect.width >> 1), this.baseY2 - effect.height);
    this.gameState.addSprite(effect);
  }

  public final void setSelection(int timer, int count, boolean flash) {
    BattleSide.flashing = flash;
    BattleSide.comboCount = count;
    BattleSide.bonusTimer = timer;
  }

  public final void updatePosition() {
    this.actorSprite.moveTo(this.originX, this.baseY2 - this.actorSprite.height);
    if(this.side == 11) {
      this.actorSprite.moveTo(this.originX, this.baseY2 + 6 - this.actorSprite.height);
    }
  }

  public static final void drawRowLines(Graphics g, int x, int w, int row, int hh, boolean thick) {
    if(thick) {
      g.fillRect(x, BattleSide.baseY + row * hh, w, 2);
    } else {
      // A thin line is a 2 px bar centred in the row, at baseY + row*hh + hh/2 - 1. A thick line
      // sits at the row's top edge.
      g.fillRect(x, BattleSide.baseY + row * hh + (hh >> 1) - 1, w, 2);
    }
  }
}
