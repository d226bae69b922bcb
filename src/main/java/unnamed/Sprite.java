package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animation of a Level being played. State bit 4 is set when the sequence has played to its
 * end (it then starts again); the other bits are the owner's to set and clear.
 */
public class Sprite {
   /** While set, no sprite is drawn. */
   public static boolean hidden;
   public Level level;
   /** -1 mirrors. */
   public int flipX = 1;
   public int imageIndex;
   public int frameIndex;
   /** -1 mirrors once more, on top of flipX. */
   public int transform;
   private int sequence;
   private int step;
   private int ticks;
   private int state;

   public Sprite(Level level) {
      this.level = level;
      imageIndex = level.image;
   }

   /** Starts sequence n from its first frame. */
   public final void setFrame(int n) {
      sequence = n;
      step = 0;
      ticks = 0;
      // -5 is ~4: it clears only the played-to-end bit and keeps the owner's bits.
      state &= -5;
      frameIndex = level.sequences[n][0];
   }

   public final void update() {
      // Offset 14 of a frame is its tick count. With 0 or 1, the frame advances on every update.
      if(level != null && ++ticks >= level.frames[frameIndex][14]) {
         short[] frames = level.sequences[sequence];
         ticks = 0;
         if(++step >= frames.length) {
            step = 0;
            // Bit 4 stays set after the wrap until setFrame or clear(4) removes it.
            state |= 4;
         }

         frameIndex = frames[step];
      }
   }

   /** True on the first tick a frame is shown. */
   public final boolean frameStarted() {
      // ticks is 0 right after setFrame and after each advance.
      return ticks == 0;
   }

   public final boolean isSet(int mask) {
      return (state & mask) != 0;
   }

   public final void set(int mask) {
      state |= mask;
   }

   public final void clear(int mask) {
      state &= ~mask;
   }

   /**
    * Draws frame of the set with its anchor at (x, y) on screen, clipped to rect {left, top,
    * right, bottom} when there is one.
    */
   public final void drawFrame(Graphics g, int image, int frame, int x, int y, boolean flip, short[] rect) {
      if(hidden || level == null) {
         return;
      }

      short[] f = level.frames[frame];
      // flip and transform -1 cancel each other, so both set draws unmirrored.
      boolean mirror = flip != (transform == -1);
      if(rect != null) {
         g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
      } else {
         g.setClip(0, 0, 240, 320);
      }

      // Mirrored, the anchor is taken from the right edge. A 24 px frame anchored at 12 lands at x
      // - 12 either way.
      g.drawRegion(EntityTypes.animImages[image].picture, f[0], f[1], f[2], f[3], mirror ? 2 : 0, mirror ? x - f[2] + f[4] : x - f[4], y - f[5], 20);
   }

   public void release() {
      level = null;
   }
}
