package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.Main;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable, GameData {
   public static Font defaultFont = Font.getFont(0, 0, 8);
   public static Sprite hero;
   public static Main midlet;
   public static boolean isActive;
   public static BattleScreen battleScreen;
   public static Hero[] heroes;
   public static ObjectList objectList;
   public static Sprite cursor;
   public static int frameCounter;
   public static int elapsedFrames;
   public static boolean flipped;
   public static Player[] songs;
   public static int currentIndex;
   public static int currentSlot;
   public static long lastPlayTime;
   public static int keyState;
   public static int keysPressed;
   public static int keysReleased;
   public static int keysDoubleTapped;
   public static int pendingTap;
   public static int tapCounter;
   public static int keyBits;
   public static int[] keyTimers;

   // Stops and rewinds a song; when release is set, the player is closed and freed.
   private static void stopSound(int index, boolean release) {
      // Negative indexes, a missing song table or an empty slot are ignored.
      if (index >= 0 && songs != null && songs[index] != null) {
         try {
            songs[index].stop();
            songs[index].setMediaTime(0L);
            if (release) {
               songs[index].close();
               songs[index] = null;
               currentIndex = -1;
               currentSlot = -1;
               // The collection is requested right after freeing, so the player's memory can be
               // reclaimed before the next one is loaded.
               System.gc();
            }

            // The stop time is recorded even when the player is kept.
            lastPlayTime = System.currentTimeMillis();
         } catch (Exception e) {
            log("sSd");
         }

      }
   }

   private static void pauseSound() {
      stopSound(currentIndex, false);
   }

   private static void setVolume(int level, Player player) {
      try {
         if (player != null) {
            VolumeControl control;
            // Players without a volume control are left unchanged.
            if ((control = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null) {
               control.setLevel(level);
               control.setMute(false);
            }
         }
      } catch (Exception e) {
      }

   }

   public static void resetKeyState() {
      // Keys pressed in this update are reported as released, so code that waits for a release
      // still sees one after the reset.
      keysReleased |= keysPressed;
      pendingTap = 0;
      keysDoubleTapped = 0;
      keysPressed = 0;
      keyState = 0;
      tapCounter = 0;
      keyBits = 0;

      // keyTimers must hold at least 32 entries.
      for(int i = 0; i < 32; ++i) {
         keyTimers[i] = 0;
      }

   }

   private static int getRawKeys() {
      return keyBits;
   }

   // Updates held, newly pressed and released keys; a repeat press of the same keys within 4 updates counts as a double tap.
   private static void updateKeyState() {
      int raw = getRawKeys();
      // Pressed and released are edges relative to the previous update, so each of them lasts for
      // one update only.
      keysPressed = ~keyState & raw;
      keysReleased = keyState & ~raw;
      keyState = raw;
      ++tapCounter;
      if (keysPressed != 0) {
         // A double tap needs a press of exactly the same key set while the previous press is
         // still pending, and fewer than 4 updates after it.
         if (pendingTap != 0 && tapCounter < 4 && pendingTap == keysPressed) {
            keysDoubleTapped = keysPressed;
            pendingTap = 0;
            return;
         }

         tapCounter = 0;
         keysDoubleTapped = 0;
         pendingTap = keysPressed;
      } else if (keysDoubleTapped != 0) {
         keysDoubleTapped = 0;
      }

   }

   public static boolean isKeyHeld(int mask) {
      if ((keyState & mask) != 0) {
         return true;
      }
      return false;
   }

   public static boolean isKeyPressed(int mask) {
      if ((keysPressed & mask) != 0) {
         return true;
      }
      return false;
   }

   public final void keyPressed(int keyCode) {
      pressKeyBits(toKeyMask(keyCode));
   }

   public final void keyReleased(int keyCode) {
      releaseKeyBits(toKeyMask(keyCode));
   }

   private static void pressKeyBits(int mask) {
      keyBits |= mask;
   }

   private static void releaseKeyBits(int mask) {
      keyBits &= ~mask;
   }

   // Maps a key code to the game's key bit: digits, star and pound first, then game actions, then soft keys.
   private int toKeyMask(int keyCode) {
      switch(keyCode) {
      case 35:
         return 1048576;
      case 42:
         return 524288;
      case 48:
         return 65536;
      case 49:
         return 4096;
      case 50:
         return 256;
      case 51:
         return 8192;
      case 52:
         return 512;
      case 53:
         return 128;
      case 54:
         return 1024;
      case 55:
         return 16384;
      case 56:
         return 2048;
      case 57:
         return 32768;
      default:
         try {
            // Digits and star or pound are matched before game actions, so a digit key never maps
            // to a direction here.
            switch(this.getGameAction(keyCode)) {
            case 1:
               return 4;
            case 2:
               return 1;
            case 5:
               return 2;
            case 6:
               return 8;
            }
         } catch (Exception e) {
         }

         // Soft key codes may be negative depending on the handset, so only the absolute value is
         // matched.
         switch(Math.abs(keyCode)) {
         case 5:
         case 20:
            return 16;
         case 6:
         case 21:
            return 32;
         case 7:
         case 22:
            return 64;
         default:
            return 0;
         }
      }
   }

   public static void drawImageTransformed(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      boolean rotated = (transform & 4) != 0;
      int offset = computeAnchorOffset(anchor, transform, width, height);
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // The packed offset holds x in the high 16 bits and y in the low 16; the short casts
      // sign-extend each half back to an int.
      x -= (short)(offset >> 16 & '\uffff');
      y -= (short)(offset & '\uffff');
      if (rotated) {
         int swap = width;
         width = height;
         height = swap;
      }

      g.setClip(x, y, width, height);
      // The source rectangle stays in unrotated image coordinates. For flips and rotations the
      // draw position is shifted so that the wanted region lands inside the clip set above.
      switch(transform) {
      case 0:
         directGraphics.drawImage(image, x - srcX, y - srcY, 0, 0);
         break;
      case 1:
         directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), 0, 16384);
         break;
      case 2:
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 0, 8192);
         break;
      case 3:
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), 0, 180);
         break;
      case 4:
         // Transform 4 swaps the axes, so srcY shifts x and srcX shifts y. The DirectGraphics
         // value is the horizontal flip flag plus a 270-degree rotation.
         directGraphics.drawImage(image, x - srcY, y - srcX, 0, 8462);
         break;
      case 5:
         directGraphics.drawImage(image, x - (image.getHeight() - srcY - width), y - srcX, 0, 270);
         break;
      case 6:
         directGraphics.drawImage(image, x - srcY, y - (image.getWidth() - srcX - height), 0, 90);
         break;
      case 7:
         // Transforms 5 to 7 measure from the far edges using image height against width and image
         // width against height, because the axes are swapped.
         directGraphics.drawImage(image, x - (image.getHeight() - srcY - width), y - (image.getWidth() - srcX - height), 0, 8282);
         break;
      default:
         // Only transforms 0 to 7 are accepted.
         throw new IllegalArgumentException();
      }

      // This restores the clip only as a rectangle at the origin with the saved size; the saved
      // clip position is not kept.
      g.setClip(0, 0, clipWidth, clipHeight);
   }

   public static void drawSpriteFrame(Graphics g, int frame, Image image, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
      // A frame of -1 means nothing is drawn.
      if (frame != -1) {
         int columns = image.getWidth() / frameWidth;
         // Frames are laid out row by row in the strip. For example, a 64-pixel-wide image with
         // 16-pixel frames has 4 columns, so frame 5 starts at source (16, 16).
         drawImageTransformed(g, image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
      }
   }

   // Draws a number left-padded with zeros, taking each glyph from a strip image in the order of charset.
   public static void drawDigits(Graphics g, Image image, String text, String charset, int x, int y, int digitWidth, int digitHeight, int anchor, int spacing, int minLength) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(text);

      for(int padded = buffer.length(); padded < minLength; ++padded) {
         buffer.insert(0, "0");
      }

      int count = (text = buffer.toString()).length();
      // The extra spacing is counted once in the anchor width, while each glyph advances by
      // digitWidth + spacing.
      int offset = computeAnchorOffset(anchor, 0, count * digitWidth + spacing, digitHeight);
      // The x part is taken with a mask and an arithmetic shift instead of a short cast. For
      // example, a centred width of 40 gives an offset of 20 << 16, so x moves left by 20.
      x -= (offset & -65536) >> 16;
      y -= offset & '\uffff';

      for(int i = 0; i < count; ++i) {
         int index;
         // Characters missing from the charset draw nothing but still advance x.
         if ((index = charset.indexOf(text.charAt(i))) != -1) {
            drawImageTransformed(g, image, index * digitWidth, 0, digitWidth, digitHeight, 0, x, y, 0);
         }

         x += digitWidth + spacing;
      }

   }

   private static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      // This fills a fixed 176 by 208 area, not the canvas size.
      g.fillRect(0, 0, 176, 208);
   }

   // Returns the anchor's offset packed as (x << 16 | y).
   private static int computeAnchorOffset(int anchor, int transform, int width, int height) {
      int offsetX = 0;
      int offsetY = 0;
      // A transform with bit 4 set swaps width and height before anchoring, so the offset matches
      // the drawn size.
      if ((transform & 4) != 0) {
         int swap = width;
         width = height;
         height = swap;
      }

      // The baseline flag (64) is rejected.
      if ((anchor & 64) != 0) {
         throw new IllegalArgumentException();
      } else {
         if ((anchor & 1) != 0) {
            offsetX = width >> 1;
         } else if ((anchor & 8) != 0) {
            offsetX = width;
         }

         if ((anchor & 2) != 0) {
            offsetY = height >> 1;
         } else if ((anchor & 32) != 0) {
            offsetY = height;
         }

         // For example, a width of 30 and a height of 20 with both centre flags set packs to 15 <<
         // 16 | 10.
         return offsetX << 16 | offsetY;
      }
   }

   private static String[] wrapText(String text, Font font, int maxWidth, char separator) {
      Vector lines = new Vector();

      try {
         int lineStart = 0;
         int breakPos = 0;
         // The separator appended at the end makes sure the last line is always emitted.
         String source = text + separator;

         for(int i = 0; i < source.length(); ++i) {
            char ch;
            boolean isSeparator = (ch = source.charAt(i)) == separator;
            // A line may break after a single-byte space or comma, at the separator, or at any
            // wide character, since wide text has no spaces to break on.
            if ((ch == ' ' || ch == ',') && isSingleByteChar(ch) || isSeparator || !isSingleByteChar(ch)) {
               breakPos = i;
            }

            boolean overflow = font.stringWidth(source.substring(lineStart, i + 1)) > maxWidth;
            if (overflow || isSeparator) {
               // When a line overflows, the break moves to the current character, which then
               // starts the next line.
               if (overflow) {
                  breakPos = i;
               }

               lines.addElement(source.substring(lineStart, breakPos));
               if (isSeparator) {
                  // The separator itself is skipped; an overflow break keeps its character.
                  lineStart = breakPos + 1;
               } else {
                  lineStart = breakPos;
               }
            }
         }
      } catch (Exception e) {
         log("subS");
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static boolean isSingleByteChar(char ch) {
      // Characters from 0x8000 upward become negative as a short and also count as single-byte
      // here.
      if ((short)ch < 255) {
         return true;
      }
      return false;
   }

   public static int drawWrappedString(Graphics g, String text, int x, int y, int anchor, int color, int maxWidth, char separator, Font font) {
      // Text that fits is drawn directly as one line, whatever separators it contains.
      if (font.stringWidth(text) > maxWidth) {
         String[] lines;
         int count = (lines = wrapText(text, font, maxWidth, separator)).length;
         if (lines.length > 0) {
            g.setColor(color);

            for(int i = 0; i < count; ++i) {
               g.drawString(lines[i], x, y + i * font.getHeight(), anchor);
            }

            // The return value is the number of lines drawn, letting callers advance by that many
            // font heights.
            return count;
         } else {
            return 0;
         }
      } else {
         g.setColor(color);
         g.drawString(text, x, y, anchor);
         return 1;
      }
   }

   // Reads a UTF-16 text resource (skipping its 2-byte mark) into lines, dropping the character before each line feed.
   private static String[] readLines(String path) {
      StringBuffer buffer = new StringBuffer();
      Vector lines = new Vector();

      try {
         DataInputStream stream;
         (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).skip(2L);

         char ch;
         // readChar never yields -1, so the loop ends only through the EOFException, which is
         // caught silently. On that path the stream is not closed.
         while((ch = stream.readChar()) != -1) {
            if (ch == '\n') {
               // The character before each line feed is dropped, which removes the carriage return
               // of CRLF line ends. A file must not contain a line feed at its very start.
               buffer.deleteCharAt(buffer.length() - 1);
               lines.addElement(buffer.toString());
               buffer.delete(0, buffer.length());
            } else {
               buffer.append(ch);
            }
         }

         stream.close();
      } catch (EOFException e) {
      } catch (IOException e) {
         log(path);
      }

      // A last line without a trailing line feed is still kept.
      if (buffer.length() > 0) {
         lines.addElement(buffer.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * When not flipped, this is a merge sort by size times scale. When flipped, the halves are
    * still sorted, then an overlap-based pairwise swap pass reorders the whole range by isometric
    * bounds.
    */
   private void sortSprites(Sprite[] sprites, int count) {
      if (count > 1) {
         Sprite[] first = new Sprite[count >> 1];
         Sprite[] second = new Sprite[count - (count >> 1)];

         int i;
         for(i = 0; i < count >> 1; ++i) {
            first[i] = sprites[i];
         }

         for(i = count >> 1; i < count; ++i) {
            second[i - (count >> 1)] = sprites[i];
         }

         this.sortSprites(first, count >> 1);
         this.sortSprites(second, count - (count >> 1));
         if (flipped) {
            for(i = 0; i < count; ++i) {
               for(int j = i + 1; j < count; ++j) {
                  int keyA = isoKey(sprites[i].x, sprites[i].y * sprites[i].scale);
                  short topA = (short)(keyA & '\uffff');
                  short leftA = (short)(keyA >> 16 & '\uffff');
                  int rightA = leftA + sprites[i].offsets[2];
                  int bottomA = topA + sprites[i].offsets[3];
                  int keyB = isoKey(sprites[j].x, sprites[j].y * sprites[j].scale);
                  short topB = (short)(keyB & '\uffff');
                  short leftB = (short)(keyB >> 16 & '\uffff');
                  int rightB = leftB + sprites[j].offsets[2];
                  int bottomB = topB + sprites[j].offsets[3];
                  // The pair is swapped when their boxes intersect and A lies fully below or right
                  // of B, so that B draws first.
                  if (bottomA > topB && rightA > leftB && (topA >= bottomB || leftA >= rightB)) {
                     Sprite swap = sprites[j];
                     sprites[j] = sprites[i];
                     sprites[i] = swap;
                  }
               }
            }
         } else {
            this.mergeSprites(sprites, first, second, count >> 1, count - (count >> 1));
         }
      }

   }

   private static void mergeSprites(Sprite[] target, Sprite[] first, Sprite[] second, int firstCount, int secondCount) {
      int i = 0;
      int j = 0;

      for(int k = 0; k < firstCount + secondCount; ++k) {
         // Ties go to the first half because the comparison uses <=, which keeps the sort stable.
         if (i < firstCount && j < secondCount && isSmallerSprite(first[i], second[j])) {
            target[k] = first[i];
            ++i;
         } else if (i < firstCount && j < secondCount && !isSmallerSprite(first[i], second[j])) {
            target[k] = second[j];
            ++j;
         } else if (i >= firstCount) {
            target[k] = second[j];
            ++j;
         } else if (j >= secondCount) {
            target[k] = first[i];
            ++i;
         }
      }

   }

   private static int[] getPixels(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      return pixels;
   }

   private static Image createImage(int[] pixels, int width, int height) {
      return Image.createRGBImage(pixels, width, height, true);
   }

   // Inverts the colour channels of every pixel, keeping alpha; opaque white becomes transparent before inverting.
   private static Image invertImage(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = getPixels(image);

      for(int row = 0; row < height; ++row) {
         for(int col = 0; col < width; ++col) {
            // Opaque white becomes transparent white first, so after inverting it ends as fully
            // transparent black.
            if (pixels[row * width + col] == -1) {
               pixels[row * width + col] = 16777215;
            }

            int pixel = pixels[row * width + col];
            // Alpha is kept by the shift pair; each colour channel becomes 255 minus its value.
            pixels[row * width + col] = (pixel & ~0xffffff) >> 24 << 24 | 255 - ((pixel & 0xff0000) >> 16) << 16 | 255 - ((pixel & 0xff00) >> 8) << 8 | 255 - (pixel & 0xff);
         }
      }

      return createImage(pixels, width, height);
   }

   private static boolean isSmallerSprite(Sprite first, Sprite second) {
      boolean smaller = false;
      if (first.size * first.scale <= second.size * second.scale) {
         smaller = true;
      }

      return smaller;
   }
}
