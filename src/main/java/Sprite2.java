/*
 * Holds an animated sprite: frames cut from one image strip by a text layout, frame sequences, a
 * position with velocity, and a per-step frame clock. BattleMatch calls step() once per STEP ms,
 * which moves the sprite and advances the sequence by elapsed time. It then calls draw(), which
 * paints the current frame and any attached frame of the same index, or a shape for a frameless
 * effect. create() builds effects that share a source's frames and sequence and vanish when their
 * plays run out, after which BattleMatch drops them. readText, numberLines and numbers parse the
 * resource texts the game reads.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A set of frames with its animations, position and motion, stepped once per battle step. Sets
 * made by create() are effects: they move each step and turn invisible when their plays run out.
 */
public class Sprite2 {

    /** One battle step, in milliseconds. */
    public static final int STEP = 50;

    public Sprite[] frames;
    public int width;
    public int height;
    public int x;
    public int y;
    public int offsetX;
    public int frameIndex;
    /** A counter that the battle's timelines keep; step() leaves it alone. */
    public int tick;
    public boolean animated = true;
    /** Plays left: each pass through the sequence takes one; 0 or less plays on for ever. */
    public int playCount;
    public int animation;
    public int direction;
    public int velocityX;
    public int bobOffset;
    public boolean floating;
    public boolean visible = true;
    public boolean overlay;
    /** Drawn with each frame, its part of the same index at the part's offset. */
    public Sprite2 attached;
    byte[][] animations;
    byte[] sequence;
    int position;
    int elapsed;
    /** Milliseconds each frame shows. */
    int frameTime = 100;
    int velocityY;
    /** The drawn shape of an effect made without frames: 2 and 4 bursts, 3 marker, 6 flash, 7 bar. */
    byte type;
    boolean effect;

    /**
     * Frames of image cut by the layout: its first line is "width height count" (a strip of count
     * frames, one band per palette), each further line one animation's frame numbers.
     */
    public Sprite2(String image, String layout, byte palette) throws Exception {
        int[][] lines = numberLines(readText("/" + layout + ".txt"));
        this.width = lines[0][0];
        this.height = lines[0][1];
        this.frames = new Sprite[lines[0][2]];
        javax.microedition.lcdui.Image strip = Sprite.loadImage(image);
        for (int i = 0; i < this.frames.length; ++i) {
            // Frame i sits at x = i times width, and palette picks the row: with 16 by 16 frames
            // and palette 1, frame 2 is cut at (32, 16).
            this.frames[i] = new Sprite(strip, i * this.width, palette * this.height, this.width, this.height);
        }
        this.animations = new byte[lines.length - 1][];
        for (int i = 1; i < lines.length; ++i) {
            this.animations[i - 1] = new byte[lines[i].length];
            for (int k = 0; k < lines[i].length; ++k) {
                this.animations[i - 1][k] = (byte) lines[i][k];
            }
        }
        // Without animation lines, the sequence is a single 0 showing frame 0, so step() always
        // has a sequence to read.
        this.setSequence(this.animations.length > 0 ? this.animations[0] : new byte[1]);
    }

    /** The image name cut by the layout of the same name. */
    public Sprite2(String name) throws Exception {
        this(name, name, (byte) 0);
    }

    /** Frames played in order; the box holds every frame at its offset. */
    public Sprite2(Sprite[] frames) {
        this.frames = frames;
        byte[] order = new byte[frames.length == 0 ? 1 : frames.length];
        for (int i = 0; i < frames.length; ++i) {
            order[i] = (byte) i;
            // The box grows to the furthest right and bottom edges over all frames; an empty array
            // leaves it 0 by 0 with a one-entry sequence.
            this.width = Math.max(this.width, frames[i].offsetX + frames[i].width);
            this.height = Math.max(this.height, frames[i].offsetY + frames[i].height);
        }
        this.setSequence(order);
    }

    /**
     * An effect: a copy of src playing src's sequence, or with src null a drawn shape of type.
     * It moves vx, vy and direction pixels a step, shows each frame life ms and lasts plays plays.
     */
    public static Sprite2 create(Sprite2 src, int vx, int vy, int direction, int plays, int life, byte type) {
        // The frames and sequence arrays are shared with src, not copied; the sequence is the one
        // src plays at this moment.
        Sprite2 sprite = new Sprite2(src == null ? new Sprite[0] : src.frames);
        if (src != null) {
            sprite.width = src.width;
            sprite.height = src.height;
            sprite.setSequence(src.sequence);
        } else {
            sprite.width = 16;
            sprite.height = 16;
        }
        sprite.velocityX = vx;
        sprite.velocityY = vy;
        sprite.direction = direction;
        sprite.playCount = plays;
        sprite.frameTime = life;
        sprite.type = type;
        sprite.effect = true;
        return sprite;
    }

    public void setAnimation(int id, boolean paused) {
        this.animation = id;
        // id must index animations or this throws; paused stops step() from changing frames while
        // motion goes on.
        this.setSequence(this.animations[id]);
        this.animated = !paused;
    }

    public void setSequence(byte[] sequence) {
        this.sequence = sequence;
        this.position = 0;
        this.elapsed = 0;
        // An empty sequence throws here, so every sequence needs at least one frame number.
        this.frameIndex = sequence[0];
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** One battle step: motion, then the animation. The last play holds its last frame. */
    public void step() {
        // Motion runs before the animated check, so paused and finished sprites keep moving.
        this.x += this.velocityX + this.direction;
        this.y += this.velocityY;
        if (!this.animated) {
            return;
        }

        this.elapsed += STEP;
        // Each step adds 50 ms. With frameTime 100 a frame shows for two steps; with 25 the
        // sequence moves two frames in one step.
        while (this.elapsed >= this.frameTime) {
            this.elapsed -= this.frameTime;
            if (++this.position == this.sequence.length) {
                this.position = 0;
                // With playCount 2 and a three-frame sequence at one frame a step, the first wrap
                // leaves 1 and the second reaches 0 and stops. Returning before frameIndex is set
                // keeps the last frame showing, while effects turn invisible instead.
                if (this.playCount > 0 && --this.playCount == 0) {
                    this.animated = false;
                    this.visible = !this.effect;
                    return;
                }
            }
            this.frameIndex = this.sequence[this.position];
        }
    }

    public void draw(Graphics g, int deltaX, int deltaY) {
        if (!this.visible) {
            return;
        }

        int px = this.x + this.offsetX + deltaX;
        int py = this.y + this.bobOffset + deltaY;
        if (this.frames.length > 0) {
            this.frames[this.frameIndex].draw(g, px, py);
            // The attached set draws only when it has a frame at this index.
            if (this.attached != null && this.frameIndex < this.attached.frames.length) {
                this.attached.frames[this.frameIndex].draw(g, px, py);
            }
        } else if (this.type == 3) {
            g.setColor(16777215);
            g.drawRect(px, py, this.width, this.height);
        } else if (this.type == 6 || this.type == 7) {
            g.setColor(this.type == 6 ? 16777215 : 8438015);
            g.fillRect(px, py, this.width, this.height);
        } else {
            // Bursts are rings centred on their position.
            g.setColor(16752640);
            g.drawArc(px - (this.width >> 1), py - (this.height >> 1), this.width, this.height, 0, 360);
        }
    }

    /** The text of a resource, read through BattleSide.openResource. */
    static String readText(String name) throws Exception {
        InputStream in = BattleSide.openResource(Sprite2.class, name);
        StringBuffer text = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            // Each byte becomes one char, so only single-byte text reads correctly.
            text.append((char) c);
        }
        in.close();
        return text.toString();
    }

    /** The whole numbers of text, one array per line that has any. */
    static int[][] numberLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int[] numbers = numbers(text.substring(start, end));
            // Lines without numbers are dropped, so blank lines do not shift the later arrays.
            if (numbers.length > 0) {
                lines.addElement(numbers);
            }
            start = end + 1;
        }
        int[][] result = new int[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /** The whole numbers in text, separated by anything else. */
    static int[] numbers(String text) {
        // One slot per character is enough, since every number takes at least one character.
        int[] found = new int[text.length()];
        int count = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // A minus is a sign only with a digit right after it: "x -3 y" gives -3, while "- 3"
            // gives 3.
            boolean sign = c == '-' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1));
            if (Character.isDigit(c) || sign) {
                int end = i + 1;
                while (end < text.length() && Character.isDigit(text.charAt(end))) {
                    ++end;
                }
                // A digit run too long for an int makes parseInt throw NumberFormatException.
                found[count++] = Integer.parseInt(text.substring(i, end));
                i = end;
            }
        }
        int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }
}
