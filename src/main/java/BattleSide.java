import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * As a Runnable, this class must provide run(). Every static field below is shared by all
 * instances, including the one held in linkedGame.
 */
public final class BattleSide extends FullCn implements Runnable {

    public BattleMatch match;
    public BattleSide linkedGame;
    public Backdrop background;
    public byte mode;
    public int frame;
    public Sprite[] sprites;
    public Sprite focusSprite;
    public int gapStart;
    public int offsetY;
    /**
     * These layout values are static, so changing them for one side changes them for both sides.
     */
    public static int extraHeight;
    public static int marginX;
    public static int marginY;
    public static int cellSize;
    public static int baseY;
    public int originX;
    public int baseY2;
    public int centerX;
    public int centerY;
    public int width;
    public int altWidth;
    public int charged;
    /**
     * Byte fields hold -128 to 127. A larger int cast into one wraps around.
     */
    public byte prevGauge;
    public byte gaugeTarget;
    public byte accelX;
    public byte accelY;
    public byte columns;
    public boolean decaying;
    public boolean isLocked;
    public boolean active;
    public boolean attacking;
    public byte attackType;
    public static int bonusTimer;
    public static boolean flashing;
    public static int comboCount;
    public byte facing;
    public long startTime;
    public int elapsedFrames;
    public Sprite[] cells;
    public int hitCount;
    public int cellWidth;
    public int cellHeight;
    /**
     * Each static final array must be assigned exactly once during class initialization. The array
     * contents can still be changed afterwards.
     */
    public static final byte[] cellTypes;
    public static final String[] backgroundNames;
    public byte phase;
    public Sprite2 actorSprite;
    public int angle;
    public Sprite2 bodyGroup;
    public Sprite2 boneGroup;
    public Sprite2[] buttons;
    public int[] angles;
    public int buttonCount;
    public int buttonGroupIndex;
    public Sprite2 buttonGroup;
    public Sprite2 fireButton;
    public Sprite2 jumpButton;
    public Sprite2 menuButton;
    public static boolean attackDone;
    String[] labels;
    public int highlightIndex;
    public static final byte[][] fontTable;
    public static final byte[][] poseFramesB;
    public byte animFrame;
    public byte headFrame;
    public static final byte[][] animFrames;
    public static final byte[][] frameOffsetSets;
    public byte[] bufferA;
    public byte[] bufferB;
    public static final byte[] byteTable;
    private static String[] encodedStrings;
    private static byte[] data;
    private int decodedCount = 0;
    private int dirtyFlag;
    private long seedValue;
    private static long clockBase;
    private static MIDlet midlet;
    private Image image;
    /**
     * Every new instance starts at 2.
     */
    private byte alphaLevel = 2;
    /**
     * Always 256 bytes. The reference is final and cannot be replaced, so only the contents are
     * rewritten.
     */
    private final byte[] pixelBuffer = new byte[256];
    private int rc4I;
    private int columnCount;
    private int charIndex;
    private int charLimit;
    private int cachedHash;
    private int drawY;
    private int drawWidth;
    private long hashBits;
    private int blockPos;
    private byte[] blockBuffer;
    private int[] colorBuffer;
    private static int startupLevel;
    private static byte[] lookupBytes;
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

}
