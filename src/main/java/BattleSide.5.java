import com.hellomoto.fullscreen.FullCn;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BattleSide extends FullCn implements Runnable {
   public Backdrop background;
   public byte variant;
   public Sprite[] sprites;
   public static int baseY;
   public static int cellSize;
   public int originX;
   public int baseY2;
   public int centerX;
   public int centerY;
   public int width;
   public byte facing;
   public byte phase;
   public Sprite2 actorSprite;
   public Sprite2 jumpButton;
   public byte animFrame;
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
   private byte alphaLevel = 2;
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
   private static int expectedCheck2 = 19526;
   private static int expectedCheck16 = -1882539868;
   private static int expectedCheck18 = -1262078932;

   public final void updateAnimFrame() {
      if (this.phase == 0) {
         return;
      }

      // In phase 2 the frame updates only on the first two ticks of every four.
      if (this.phase == 2 && this.background.tick % 4 >= 2) {
         return;
      }

      if (this.phase < 7) {
         if (this.background.mode != 2) {
            this.animFrame = 2;
         } else if (this.background.counter < 10) {
            // A counter of 1 to 9 maps to frames 0 to 8, and 80 to 94 maps to 9 to 23. Example:
            // counter 85 gives frame 14.
            this.animFrame = (byte)(this.background.counter - 1);
         } else if (this.background.counter < 20) {
            this.animFrame = 2;
         } else if (this.background.counter < 80) {
            this.animFrame = 14;
         } else if (this.background.counter <= 94) {
            this.animFrame = (byte)(this.background.counter - 80 + 9);
         } else if (this.background.mode == 2) {
            this.animFrame = 14;
         } else {
            this.animFrame = 2;
         }
      }
   }

   public final void buildLayers() throws Exception {
      if (this.phase == 0 || this.phase == 2 || this.phase == 6 || this.phase == 4) {
         this.selectFrames();
         // bufferA is null when actionGroup is not 1, 2 or 4. No layers are built then, and
         // actorSprite.attached is left as it was.
         if (this.bufferA == null) {
            return;
         }

         Sprite[] layers = new Sprite[this.bufferA.length];

         for(int i = 0; i < this.bufferA.length; ++i) {
            // Layer names are "w" plus the numeric id, so id 5 loads "w5".
            layers[i] = new Sprite(new StringBuffer().append("w").append(this.bufferA[i]).toString(), true);
         }

         if (this.facing == 1) {
            for(int i = 0; i < layers.length; ++i) {
               layers[i] = new Sprite(layers[i], 1);
               layers[i].setFrame(20, layers[i].width, layers[i].height);
            }
         }

         this.jumpButton = new Sprite2(layers);

         for(int i = 0; i < layers.length; ++i) {
            // bufferB holds an (x, y) pair per layer, so it needs twice as many entries as
            // bufferA.
            int offsetX = this.bufferB[i << 1];
            byte offsetY = this.bufferB[(i << 1) + 1];
            if (this.facing == 1) {
               // When mirrored, x is measured from the opposite edge. Example: part width 40,
               // offset 5 and layer width 10 give 25.
               offsetX = this.actorSprite.parts[i].width - offsetX - this.jumpButton.parts[i].width;
            }

            // y is measured upward from the bottom edge of the matching actor part.
            this.jumpButton.parts[i].setPosition(offsetX + this.actorSprite.parts[i].offsetX, this.actorSprite.parts[i].height - this.jumpButton.parts[i].height - offsetY + this.actorSprite.parts[i].offsetY);
         }

         this.actorSprite.attached = this.jumpButton;
      }
   }

   public final boolean isAllowedState() {
      // Returns false unless hashString of entry 0 minus clockBase equals expectedCheck0. In that
      // case the non-shifted frame rows are chosen in selectFrames.
      if (expectedCheck0 != hashString(encodedStrings[0]) - clockBase) {
         return false;
      } else {
         for(int i = 0; i < byteTable.length; ++i) {
            if (this.background.action == byteTable[i]) {
               return false;
            }
         }

         return true;
      }
   }

   public final boolean hasOverlay() {
      if (this.jumpButton == null) {
         return false;
      } else {
         // There is never an overlay until buildLayers has produced jumpButton.
         return this.background.action == 27 || this.background.action == 21;
      }
   }

   public final boolean isBonusState() {
      return this.background.action == 21;
   }

   public final void shiftFrameIds() {
      if (!Backdrop.isAltAction(this.background.action)) {
         return;
      }

      // The animFrames row is edited in place. Ids 1, 4 and 7 become 2, 5 and 8, and the change
      // remains in the shared table for every later selection.
      for(int i = 0; i < this.bufferA.length; ++i) {
         if (this.bufferA[i] == 1) {
            this.bufferA[i] = 2;
         } else if (this.bufferA[i] == 4) {
            this.bufferA[i] = 5;
         } else if (this.bufferA[i] == 7) {
            this.bufferA[i] = 8;
         }
      }

   }

   public final void selectFrames() {
      switch(Backdrop.actionGroup(this.background.action)) {
      case 1:
         if (this.background.mode == 2) {
            if (this.isAllowedState()) {
               this.bufferA = animFrames[6];
            } else {
               this.bufferA = animFrames[9];
            }
         } else if (this.isAllowedState()) {
            this.bufferA = animFrames[0];
            this.shiftFrameIds();
         } else {
            this.bufferA = animFrames[3];
         }

         if (this.phase == 4) {
            this.bufferB = frameOffsetSets[4];
         } else if (this.phase == 0) {
            if (this.background.tick % 4 < 2) {
               this.bufferB = frameOffsetSets[0];
            } else {
               this.bufferB = frameOffsetSets[9];
            }
         } else if (this.phase == 2 || this.phase == 6) {
            this.bufferB = frameOffsetSets[2];
         }
         break;
      case 2:
         if (this.background.mode == 2) {
            if (this.isAllowedState()) {
               this.bufferA = animFrames[7];
            } else {
               this.bufferA = animFrames[10];
            }
         } else if (this.isAllowedState()) {
            this.bufferA = animFrames[1];
            this.shiftFrameIds();
         } else {
            this.bufferA = animFrames[4];
         }

         if (this.phase == 4) {
            if (this.background.tick % 4 < 2) {
               this.bufferB = frameOffsetSets[5];
            } else {
               this.bufferB = frameOffsetSets[7];
               // This also writes into the shared animFrames row, not into a copy.
               this.bufferA[3] = this.bufferA[0];
            }
         } else if (this.phase == 2) {
            this.bufferB = frameOffsetSets[8];
         }
         break;
      case 4:
         if (this.background.mode == 2) {
            if (this.isAllowedState()) {
               this.bufferA = animFrames[8];
            } else {
               this.bufferA = animFrames[11];
            }
         } else if (this.isAllowedState()) {
            this.bufferA = animFrames[2];
            this.shiftFrameIds();
         } else {
            this.bufferA = animFrames[5];
         }

         if (this.phase == 4) {
            this.bufferB = frameOffsetSets[6];
         } else if (this.phase == 0) {
            if (this.background.tick % 4 < 2) {
               this.bufferB = frameOffsetSets[1];
            } else {
               this.bufferB = frameOffsetSets[10];
            }
         } else if (this.phase == 2 || this.phase == 6) {
            this.bufferB = frameOffsetSets[3];
         }
         break;
      default:
         this.bufferA = null;
         break;
      }

   }

   // RC4 key schedule
   private void initRc4(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.pixelBuffer[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         // Addition binds tighter than &, so the sum of j, S[i] and the key byte is reduced mod
         // 256. Signed byte values still give the right residue.
         j = j + this.pixelBuffer[i] + key[i % key.length] & 0xFF;
         byte swap = this.pixelBuffer[i];
         this.pixelBuffer[i] = this.pixelBuffer[j];
         this.pixelBuffer[j] = swap;
      }

      this.rc4I = 0;
      this.columnCount = 0;
   }

   private static final int hashString(String text) {
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int length = bytes.length;

         while(length > 0) {
            --length;
            // Bytes are folded from last to first, and an empty string hashes to 147.
            hash = hash * 147 ^ bytes[length];
         }

         return hash;
      } catch (Exception e) {
         return hash;
      }
   }

   public static long currentMillis() {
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
            if (!name.startsWith("/")) {
               // With no owner class, the name is made absolute so the lookup starts at the root
               // of the jar.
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
         // Each char has 1 subtracted and is then XORed with its position. Example: code 0x45 at
         // position 3 becomes 0x44 ^ 3 = 0x47.
         chars[i] = (char)(chars[i] - 1 ^ key++);
      }

      return new String(chars);
   }

   // RC4 keystream applied to length bytes
   private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
      // The i and j indices persist between calls, so a stream can be processed in pieces as long
      // as the key schedule is not rerun.
      int i = this.rc4I;
      int j = this.columnCount;

      for(int k = 0; k < length; ++k) {
         i = i + 1 & 0xff;
         j = j + this.pixelBuffer[i] & 0xff;
         byte swap = this.pixelBuffer[i];
         this.pixelBuffer[i] = this.pixelBuffer[j];
         this.pixelBuffer[j] = swap;
         // The two signed S-box bytes are summed and then masked, which yields a 0 to 255 index.
         output[outOffset + k] = (byte)(input[inOffset + k] ^ this.pixelBuffer[this.pixelBuffer[i] + this.pixelBuffer[j] & 0xff]);
      }

      this.rc4I = i;
      this.columnCount = j;
   }

   // SHA-1 initial state
   private final void resetHash() {
      // The five SHA-1 state words live in charIndex, charLimit, cachedHash, drawY and drawWidth.
      this.charIndex = 1732584193;
      this.charLimit = -271733879;
      this.cachedHash = -1732584194;
      this.drawY = 271733878;
      this.drawWidth = 0;
      this.hashBits = 0L;
      this.blockPos = 0;
      this.drawWidth = -1009589776;
      this.blockBuffer = new byte[64];
      this.colorBuffer = new int[80];
   }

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

      for(int pos = offset; i < 16; ++i) {
         // The top byte needs no mask, because the shift by 24 drops its sign extension.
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
         // Each processed block adds 512 to hashBits, and buffered bytes count 8 bits each.
         // Example: 70 bytes gives 512 + 6 * 8 = 560 bits.
         long bitCount = this.hashBits + (pos << 3);
         block[pos++] = -128;
         // When the 0x80 marker leaves fewer than 8 bytes for the length field, that block is
         // zero-filled and compressed, and the length goes into a fresh block.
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

         writeInt(block, 56, (int)(bitCount >> 32));
         writeInt(block, 60, (int)bitCount);
         this.processBlock(block, 0);
         // After this, updateHash fails on the null buffer, so resetHash must run before the hash
         // is reused. A repeated finishHash only rewrites the stored state words.
         this.blockBuffer = null;
         this.colorBuffer = null;
      }

      writeInt(output, offset, this.charIndex);
      writeInt(output, offset + 4, this.charLimit);
      writeInt(output, offset + 8, this.cachedHash);
      writeInt(output, offset + 12, this.drawY);
      writeInt(output, offset + 16, this.drawWidth);
   }

   private final byte[] digest() {
      byte[] result = new byte[20];
      this.finishHash(result, 0);
      return result;
   }

   private final void updateHash(byte[] input, int offset, int length) {
      // A partially filled buffer is topped up first, so later blocks are read straight from input
      // without copying.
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
      return Display.getDisplay(midlet).getCurrent() == null ? null : (startupLevel < 1 ? null : Display.getDisplay(midlet).getCurrent());
   }

   private void incrementStartup() {
      ++startupLevel;
   }

   private static int readInt(byte[] buffer, int offset) {
      return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
   }

   // decrypts and verifies a payload: version byte, salt, RC4 body, SHA-1 check
   private byte[] decryptData(byte[] key, byte[] payload) {
      int length = payload.length;
      // 36 is the smallest valid payload: an 8-byte header, 8 bytes of size and marker, and a
      // 20-byte digest. For a 100-byte payload, plain has 92 bytes, the digest sits at
      // plain[72..91] and the data is plain[8..71].
      if (length >= 36 && payload[0] == this.alphaLevel) {
         this.resetHash();
         this.updateHash(payload, 1, 7);
         this.updateHash(key, 0, key.length);
         this.initRc4(this.digest());
         byte[] plain = new byte[length - 8];
         this.rc4Crypt(payload, 8, plain, 0, length - 8);
         this.resetHash();
         this.updateHash(payload, 0, 8);
         this.updateHash(plain, 0, length - 28);
         byte[] check = this.digest();

         for(int i = 0; i < 20; ++i) {
            if (check[i] != plain[length - 28 + i]) {
               throw new IllegalArgumentException();
            }
         }

         int size = readInt(plain, 0);
         int marker = readInt(plain, 4);
         // If size is smaller than length - 36, the arraycopy below throws. If it is larger, the
         // tail of result stays zero.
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
         byte[] key = new byte[16];
         // Each decoded half must produce at least 8 bytes; otherwise arraycopy throws and
         // loadData returns null.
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

         for(int i = 0; i < encodedStrings.length; ++i) {
            // The first 4 bytes per entry of encodedStrings become decimal strings. The image
            // bytes begin at offset 80, after 20 such ints.
            encodedStrings[i] = new StringBuffer().append("").append((data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255).toString();
            pos += 4;
         }

         // If loadData returned null, this throws, and the catch below ends the MIDlet.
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
         graphics.setColor(0);
         // The text is drawn in black at the four neighbouring offsets and then in white on top,
         // which gives an outline. 20 is TOP | LEFT.
         graphics.drawString(text, x, y - 1, 20);
         graphics.drawString(text, x - 1, y, 20);
         graphics.drawString(text, x + 1, y, 20);
         graphics.drawString(text, x, y + 1, 20);
         graphics.setColor(16777215);
         graphics.drawString(text, x, y, 20);
      }
   }

   public void finishGame() throws Exception {
      ((GameMIDlet)midlet).prepareGame();
      ((GameMIDlet)midlet).startGame();
   }

   private void tick() {
   }

   public BattleSide(MIDlet owner, int unused1, int unused2, int unused3, int unused4) {
      this.dirtyFlag = 64;
      this.seedValue = 2048L;
      // clockBase is reset so each new instance runs the full splash count again.
      clockBase = 0L;
      midlet = owner;
      this.loadResources();
      Display.getDisplay(midlet).setCurrent(this);
   }

   public void run() {
      // clockBase advances by dirtyFlag (64) per shown frame up to seedValue (2048), which is 32
      // frames and at least about two seconds of display. Frames that are not shown do not count.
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

               // The full period is added whether or not the frame overran, so the frame count is
               // fixed and does not depend on wall time.
               clockBase += (long)this.dirtyFlag;
            } else {
               clockBase += (long)this.dirtyFlag;
            }
         }
      }

      // startupLevel rises only after the loop. Until then currentMillis returns 0 and
      // openResource and getCurrentDisplayable return null.
      this.incrementStartup();

      try {
         this.finishGame();
      } catch (Exception e) {
      }

   }

   public void startLoop() {
      (new Thread(this)).start();
   }

   public void paint(Graphics graphics) {
      if (startupLevel < 1) {
         // Only one entry is decoded per paint, so the first 20 entries are ready after 20 paints.
         if (this.decodedCount < 20) {
            encodedStrings[this.decodedCount] = this.decodeString(encodedStrings[this.decodedCount]);
            ++this.decodedCount;
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(16777215);
         if (this.image != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            graphics.drawImage(this.image, this.getWidth() / 2, this.getHeight() / 2, 3);
         }

         DrawEffect(graphics, new String(lookupBytes), 2, 2);
      }

   }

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
