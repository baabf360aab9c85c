/*
 * Draws a rounded panel for the battle screen from plain Graphics shapes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Panels drawn with plain shapes.
 */
public class Painter {

    /**
     * A rounded panel in fill, inset from both sides, with a shade band at its foot, a tab at its
     * left (behind the HP number) and a border of the given width, all three in edge.
     */
    public static void fillPanel(Graphics g, int x, int y, int w, int h, int arc, int fill, int edge, int inset, int shade, int border, int tabWidth, int tabHeight) {
        // The inset narrows both sides: x 10, w 100 and inset 3 give x 13, w 94. The shade, tab
        // and border then use the narrowed box.
        x += inset;
        w -= inset * 2;
        g.setColor(fill);
        g.fillRoundRect(x, y, w, h, arc, arc);
        g.setColor(edge);
        g.fillRect(x, y + h - shade, w, shade);
        g.fillRoundRect(x, y, tabWidth, tabHeight, arc, arc);
        // Each pass draws one outline a pixel further in and two pixels narrower, so border 2
        // gives a two-pixel frame.
        for (int i = 0; i < border; ++i) {
            g.drawRoundRect(x + i, y + i, w - 1 - i * 2, h - 1 - i * 2, arc, arc);
        }
    }
}
