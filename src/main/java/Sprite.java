/*
 * Describes one drawable frame as a rectangle of a shared PNG image, plus an offset and a mirror
 * flag. draw() passes that rectangle to Graphics.drawRegion, with TRANS_MIRROR or TRANS_NONE, at
 * the given position plus the offset. Images load through BattleSide.openResource. The public
 * constructors cut an image into equal horizontal bands, one per palette, while Sprite2 cuts finer
 * strips through the package constructor.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame: a region of an image, drawn plain or mirrored at its offset. Images hold their
 * palettes as bands of equal height, stacked from the top.
 */
public class Sprite {

    public static final int PALETTES = 3;

    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    Image image;
    int regionX;
    int regionY;
    /** 0 draws the region as it is, 1 mirrors it left to right. */
    int mirror;

    /** The band of the image name that holds palette. */
    public Sprite(String name, byte palette) throws Exception {
        this(loadImage(name), palette, PALETTES);
    }

    /** The whole image name when whole is true, else its first band. */
    public Sprite(String name, boolean whole) throws Exception {
        this(loadImage(name), 0, whole ? 1 : PALETTES);
    }

    private Sprite(Image image, int band, int bands) {
        // Band height is the image height divided by bands, rounded down: a 90-pixel image in 3
        // bands gives 30-pixel bands, with palette 2 starting at y 60. Leftover rows at the foot
        // are never used.
        this(image, 0, band * (image.getHeight() / bands), image.getWidth(), image.getHeight() / bands);
    }

    Sprite(Image image, int x, int y, int w, int h) {
        this.image = image;
        this.regionX = x;
        this.regionY = y;
        this.width = w;
        this.height = h;
    }

    /** A copy of src; transform 1 mirrors it (a mirrored copy of a mirrored frame is plain). */
    public Sprite(Sprite src, int transform) {
        this(src.image, src.regionX, src.regionY, src.width, src.height);
        this.offsetX = src.offsetX;
        this.offsetY = src.offsetY;
        // XOR keeps mirror at 0 or 1 for transforms 0 and 1.
        this.mirror = src.mirror ^ transform;
    }

    /**
     * Re-places a mirrored frame in its w x h box: x is measured from the other edge, and a BOTTOM
     * anchor stands the frame on the bottom of the box.
     */
    public void transform(int anchor, int w, int h) {
        // With w 40, width 16 and offsetX 4, the new offsetX is 20, the same gap measured from the
        // right edge. Without BOTTOM, offsetY is left as it was.
        this.offsetX = w - this.width - this.offsetX;
        if ((anchor & Graphics.BOTTOM) != 0) {
            this.offsetY = h - this.height;
        }
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void draw(Graphics g, int x, int y) {
        g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.mirror == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + this.offsetX, y + this.offsetY, Graphics.TOP | Graphics.LEFT);

    }

    static Image loadImage(String name) throws Exception {
        InputStream in = BattleSide.openResource(Sprite.class, "/" + name + ".png");
        return Image.createImage(in);
    }
}
