package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Angles are whole degrees, 0 pointing right and 90 down the screen. Rectangles for intersects
 * are {left, top, right, bottom}.
 */
public final class MathUtil {
   private static final Random rand = new Random();
   private static final int[] cos = new int[360];
   private static final int[] sin = new int[360];

   static {
      for(int i = 0; i < 360; ++i) {
         // Values are scaled by 1024 and truncated toward zero, e.g. cos[0] and sin[90] are 1024
         // and cos[90] is 0.
         cos[i] = (int)(Math.cos(Math.toRadians((double)i)) * 1024.0D);
         sin[i] = (int)(Math.sin(Math.toRadians((double)i)) * 1024.0D);
      }
   }

   /** Inclusive of both ends. */
   public static final int random(int min, int max) {
      // >>> 1 clears the sign bit so the remainder is never negative; e.g. random(3, 5) gives 3, 4
      // or 5. max must not be below min: max = min - 1 divides by zero.
      return min + (rand.nextInt() >>> 1) % (max - min + 1);
   }

   /** The direction of (dx, dy): the angle whose unit vector points most along it. */
   public static final int angle(int dx, int dy) {
      // Tries all 360 table angles; a tie keeps the smallest, so (0, 0) gives 0. E.g. angle(0, 5)
      // is 90.
      int best = 0;
      long bestDot = Long.MIN_VALUE;

      for(int a = 0; a < 360; ++a) {
         long dot = (long)dx * cos[a] + (long)dy * sin[a];
         if(dot > bestDot) {
            bestDot = dot;
            best = a;
         }
      }

      return best;
   }

   public static final int polarX(int length, int angle) {
      // Negative angles wrap, so -90 reads entry 270. E.g. polarX(256, 60) is 256 * 512 / 1024 =
      // 128. length times 1024 must fit in an int.
      return length * cos[(angle % 360 + 360) % 360] / 1024;
   }

   public static final int polarY(int length, int angle) {
      return length * sin[(angle % 360 + 360) % 360] / 1024;
   }

   /** The squares are taken in long, so 8.8 fixed point values do not overflow. */
   public static final int distance(int dx, int dy) {
      // Truncates toward zero: (3, 4) gives 5, (1, 1) gives 1.
      return (int)Math.sqrt((double)((long)dx * dx + (long)dy * dy));
   }

   public static final boolean intersects(short[] a, short[] b) {
      // Strict comparisons: rectangles that only share an edge do not intersect.
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   /** Images are the resources /img/name.png. */
   public static final Image loadImage(String name) {
      try {
         // Returns null when the image fails to load, so callers get null rather than an
         // exception.
         return Image.createImage("/img/" + name + ".png");
      } catch (IOException e) {
         System.out.println("loadImage " + name + ": " + e);
         return null;
      }
   }

   /** Breaks where the next character would pass width, and at '\n'. */
   public static final String[] wrapText(String text, Font font, int width) {
      Vector lines = new Vector();
      int start = 0;
      int lineWidth = 0;

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         if(ch == '\n') {
            lines.addElement(text.substring(start, i));
            start = i + 1;
            lineWidth = 0;
         } else {
            lineWidth += font.charWidth(ch);
            // The character that passes width starts the next line, so a character wider than
            // width alone still gets a line of its own.
            if(lineWidth > width) {
               lines.addElement(text.substring(start, i));
               start = i;
               lineWidth = font.charWidth(ch);
            }
         }
      }

      // A trailing '\n' adds no empty last line; empty text gives an empty array.
      if(start < text.length()) {
         lines.addElement(text.substring(start));
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /** Draws on Game.currentGraphics, one line height apart. */
   public static final void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
      for(int i = 0; i < lines.length; ++i) {
         drawOutlinedString(Game.currentGraphics, lines[i], x, y + i * Fonts.lineHeight, anchor, color, outline);
      }
   }

   /** An outline of -1 draws none. */
   public static final void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
      // Four copies shifted by one pixel, drawn first so the text lies on top.
      if(outline >= 0) {
         g.setColor(outline);
         g.drawString(text, x - 1, y, anchor);
         g.drawString(text, x + 1, y, anchor);
         g.drawString(text, x, y - 1, anchor);
         g.drawString(text, x, y + 1, anchor);
      }

      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /** Centres the text in the box. */
   public static final void drawStringBox(Graphics g, String text, int x, int y, int width, int height, int color, int outline) {
      // Anchor 17 is HCENTER | TOP; the top moves down by half the spare height, e.g. box height
      // 30 and font height 14 give y + 8.
      drawOutlinedString(g, text, x + width / 2, y + (height - g.getFont().getHeight()) / 2, 17, color, outline);
   }

   /**
    * img is a strip of glyphs of equal width: the digits, then '/'. Other characters are skipped.
    */
   public static final void drawNumber(Graphics g, Image img, String text, int x, int y, int anchor, int glyphs) {
      // glyphs must be at least 11 for '/' to be drawn.
      int glyphWidth = img.getWidth() / glyphs;
      int glyphHeight = img.getHeight();
      int width = text.length() * glyphWidth;
      // Graphics anchor bits: HCENTER 1, RIGHT 8, BOTTOM 32, VCENTER 2, otherwise left and top. A
      // skipped character still takes its width.
      if((anchor & 1) != 0) {
         x -= width / 2;
      } else if((anchor & 8) != 0) {
         x -= width;
      }

      if((anchor & 32) != 0) {
         y -= glyphHeight;
      } else if((anchor & 2) != 0) {
         y -= glyphHeight / 2;
      }

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         int glyph = ch == '/' ? 10 : ch - '0';
         if(glyph >= 0 && glyph < glyphs) {
            g.drawRegion(img, glyph * glyphWidth, 0, glyphWidth, glyphHeight, 0, x + i * glyphWidth, y, 20);
         }
      }
   }

   /** A centred message box with the soft key labels under it; a null label is left out. */
   public static final void drawDialog(Graphics g, String text, String left, String right, int color, int outline) {
      // {x, y, width, height}, as Panel reads boxes.
      short[] box = new short[]{20, 110, 200, 100};
      // 0x90000000 is black at alpha 0x90.
      Panel.drawBox(g, box, -1879048192, color);
      Panel.drawText(g, text, 0, box, 17, color, outline);
      Game.drawSoftKeys(g, left, right, color, outline);
   }

   public static final void fillAlphaRect(Graphics g, int x, int y, int width, int height, int argb) {
      // A new array of width * height pixels on every call; drawRGB blends each one.
      int[] pixels = new int[width * height];
      for(int i = 0; i < pixels.length; ++i) {
         pixels[i] = argb;
      }

      g.drawRGB(pixels, 0, width, x, y, width, height, true);
   }
}
