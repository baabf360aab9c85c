/**
 * The fonts of the battle's text: 0 small, 1 medium, 2 large.
 */
public class TextMetrics {

    /**
     * Indexed by font id, so ids 0 to 2 are the only valid ones.
     */
    private static final int[] SIZES = {
        javax.microedition.lcdui.Font.SIZE_SMALL, javax.microedition.lcdui.Font.SIZE_MEDIUM, javax.microedition.lcdui.Font.SIZE_LARGE
    };

    /**
     * An id outside 0 to 2 throws ArrayIndexOutOfBoundsException; the face is always the plain
     * system font.
     */
    public static javax.microedition.lcdui.Font font(byte font) {
        return javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, SIZES[font]);
    }

    /**
     * The pixel height depends on the device's system font.
     */
    public static int lineHeight(byte font) {
        return font(font).getHeight();
    }
}
