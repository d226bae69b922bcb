package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation set of /bin/animation.bin over the map (screen 20), at player in mode 0
 * and at the screen centre otherwise; when it has played once the game goes on.
 */
public final class AnimPlayer {
   public static Entity player;
   public static Level current;
   public static int frame;
   private static byte mode;
   private static Sprite sprite;

   public static final void setMode(byte playMode) {
      mode = playMode;
   }

   public static final void play(int n) {
      // The array is sized for every set, but only index n is read back from it.
      Level[] sets = new Level[EntityTypes.animationCount];
      Level.load("/bin/animation.bin", new int[]{n}, sets, EntityTypes.animImages);
      Level.prepare(EntityTypes.animImages);
      current = sets[n];
      sprite = new Sprite(current);
   }

   public static final void begin() {
      frame = 0;
      sprite.setFrame(0);
   }

   public static final void update() {
      ++frame;
      sprite.update();
      // Sprite flag 4 ends the play, and the game then goes on to screen 4.
      if(sprite.isSet(4)) {
         Game.setScreen(4);
      }
   }

   public static final void draw(Graphics g) {
      // (120, 160) is the centre of the 240 by 320 screen.
      int x = mode == 0 ? (player.posX >> 8) - Camera.x : 120;
      int y = mode == 0 ? (player.posY >> 8) - Camera.y : 160;
      sprite.drawFrame(g, sprite.imageIndex, sprite.frameIndex, x, y, false, null);
   }

   public static final void stop() {
      sprite = null;
   }

   public static final void unload() {
      // A second call finds current null and does nothing.
      if(current != null) {
         current.release();
         current = null;
      }
   }
}
