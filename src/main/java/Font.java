/*
 * Draws numbers with the bitmap digit glyphs that BattleMatch loads into the static glyphs array,
 * and wraps one shared java.util.Random for the battle's rolls.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The battle's digit font, ten glyphs a style, and its random numbers.
 */
public class Font {

    public static Sprite[] glyphs;
    private static final Random RANDOM = new Random();

    /** A whole number from lo to hi, both included. */
    public static int random(int lo, int hi) {
        // nextInt's bound is the size of the range, so random(1, 6) returns 1 plus 0 to 5. hi
        // below lo makes the bound zero or less, and nextInt throws IllegalArgumentException.
        return lo + RANDOM.nextInt(hi - lo + 1);
    }

    /** The digits of text in glyph style, one pixel apart; other characters leave a gap. */
    public static void drawString(Graphics g, String text, int x, int y, int style, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphs[0].height >> 1;
        }

        for (int i = 0; i < text.length(); ++i) {
            int digit = text.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                // Style picks a block of ten glyphs: style 1 and digit 7 draw glyph 17.
                glyphs[style * 10 + digit].draw(g, x, y);
            }
            // Every character advances by glyph 0's width plus one, so glyph 0's width fixes the
            // spacing for all of them.
            x += glyphs[0].width + 1;
        }
    }
}
