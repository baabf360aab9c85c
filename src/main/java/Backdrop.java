/**
 * One unit of a battle: its class (stance), rank, weapon, team, hit points and the map square it
 * stands on, with the weapon tables that the battle reads.
 */
public class Backdrop {

    /** Attack type by weapon id: 0 and 1 strike, 3 to 12 cast. */
    private static final byte[] ATTACK_TYPES = {
        0, 1, 0, 3, 4, 5, 6, 7, 8, 10, 11, 12, 0, 1, 0, 1, 0, 1, 0, 1,
        0, 0, 1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 0
    };
    /** Weapon layer group by weapon id: 1, 2 or 4; 0 draws no weapon. */
    private static final byte[] ACTION_GROUPS = {
        1, 2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 4, 1, 2, 4, 1, 2,
        4, 2, 1, 2, 4, 1, 2, 4, 1, 2, 4, 1, 2, 4, 1, 1
    };
    /** Weapons drawn with the alternative layers (ids 1, 4 and 7 shifted up by one). */
    private static final byte[] ALT_ACTIONS = {12, 13, 14, 16, 17};

    public byte stance;
    public byte rank;
    public int weaponId;
    public int team;
    public byte maxGauge;
    public byte gauge;
    public int areaX;
    public int areaY;
    public int tick;
    public int mode;
    public int counter;
    public byte phase;
    public String[] labels;

    /**
     * values: team, stance, rank, weapon, max HP, HP, x, y, tick, mode, counter, phase; labels:
     * the two lines drawn beside the gauge.
     */
    public Backdrop(int[] values, String[] labels) {
        // values must hold at least twelve numbers in the order of the constructor comment, or
        // indexing throws ArrayIndexOutOfBoundsException. The byte fields keep only the low eight
        // bits, so an HP of 200 is stored as -56.
        this.team = values[0];
        this.stance = (byte) values[1];
        this.rank = (byte) values[2];
        this.weaponId = values[3];
        this.maxGauge = (byte) values[4];
        this.gauge = (byte) values[5];
        this.areaX = values[6];
        this.areaY = values[7];
        this.tick = values[8];
        this.mode = values[9];
        this.counter = values[10];
        this.phase = (byte) values[11];
        // The labels array is stored by reference, not copied, so later changes to the caller's
        // array show in the drawn names.
        this.labels = labels;
    }

    /**
     * Reads a static table, so the result does not depend on this unit. weapon must be 0 to 35,
     * the length of the tables, or indexing throws.
     */
    public byte attackTypeOf(int weapon) {
        return ATTACK_TYPES[weapon];
    }

    public static boolean isAltAction(int weapon) {
        // A linear scan of the five ids; any other id, negative ones included, gives false.
        for (int i = 0; i < ALT_ACTIONS.length; ++i) {
            if (ALT_ACTIONS[i] == weapon) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the same 0 to 35 range rule as attackTypeOf, with no bounds check of its own.
     */
    public static int actionGroup(int weapon) {
        return ACTION_GROUPS[weapon];
    }
}
