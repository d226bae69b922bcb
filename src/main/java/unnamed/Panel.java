package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Boxes are {x, y, width, height}.
 */
public final class Panel {
   public static final void drawBox(Graphics g, short[] box, int argb, int border) {
      MathUtil.fillAlphaRect(g, box[0], box[1], box[2], box[3], argb);
      drawFrame(g, box, border);
   }

   public static final void drawFrame(Graphics g, short[] box, int color) {
      g.setColor(color);
      // drawRect covers width + 1 pixels, so one less outlines exactly the box.
      g.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
   }

   /**
    * Wraps the text to the box and draws it from scroll pixels below the box top, clipped to the
    * box. Returns the height of the whole text.
    */
   public static final int drawText(Graphics g, String text, int scroll, short[] box, int anchor, int color, int outline) {
      // 4 pixels of padding on each side; the returned height adds the top and bottom 4.
      String[] lines = MathUtil.wrapText(text, g.getFont(), box[2] - 8);
      int x = (anchor & 1) != 0 ? box[0] + box[2] / 2 : box[0] + 4;
      g.setClip(box[0], box[1], box[2], box[3]);

      for(int i = 0; i < lines.length; ++i) {
         MathUtil.drawOutlinedString(g, lines[i], x, box[1] + 4 + scroll + i * Fonts.lineHeight, anchor, color, outline);
      }

      // The clip goes back to the full 240 by 320 screen, not to the clip set before the call.
      g.setClip(0, 0, 240, 320);
      return lines.length * Fonts.lineHeight + 8;
   }
}
