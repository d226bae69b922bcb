/*
 * Holds up to 12 floating damage numbers: add puts each one in the first free slot, and every draw
 * paints, raises and ages it until it expires.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Damage numbers that float up from where a hit landed, in world pixels.
 */
public final class Effects {
   private static final int[][] numbers = new int[12][];

   public static final void add(int x, int y, int value) {
      for(int i = 0; i < numbers.length; ++i) {
         if(numbers[i] == null) {
            // Each entry is {x, y, value, draws left}, so a number lasts 15 draws; when all 12
            // slots are taken, the new number is dropped.
            numbers[i] = new int[]{x, y, value, 15};
            return;
         }
      }
   }

   public static final void clear() {
      for(int i = 0; i < numbers.length; ++i) {
         numbers[i] = null;
      }
   }

   public static final void draw(Graphics g) {
      g.setClip(0, 0, 240, 320);

      for(int i = 0; i < numbers.length; ++i) {
         int[] n = numbers[i];
         if(n != null) {
            // Rises 2 px per draw: with 10 draws left it is drawn (15 - 10) * 2 = 10 px above its
            // start.
            MathUtil.drawOutlinedString(g, "-" + n[2], n[0] - Camera.x + Offsets.x, n[1] - Camera.y + Offsets.y - (15 - n[3]) * 2, 33, 16711680, 16777215);
            if(--n[3] <= 0) {
               numbers[i] = null;
            }
         }
      }
   }
}
