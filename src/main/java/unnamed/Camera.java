package unnamed;

/**
 * x and y are the top-left of the screen in world pixels. viewRect is the view grown by 32 px on
 * every side, {left, top, right, bottom}: actors inside it are active.
 */
public final class Camera {
   public static int x;
   public static int y;
   public static final short[] viewRect = new short[4];
   /** The point in world pixels that the camera centres on when it follows. */
   public static int targetX;
   public static int targetY;
   /** The entity to keep in view instead of the player. */
   public static Entity follow;
   public static boolean locked;
   public static boolean shaking;
   public static int shakeAmount = 2;
   private static int shakeTicks;

   /** (cx, cy) is the screen centre. */
   public static final void setPosition(int cx, int cy) {
      // 120 and 160 are half of the 240 by 320 screen, so (cx, cy) ends up in the middle.
      x = cx - 120;
      y = cy - 160;
   }

   public static final void shake(int ticks) {
      shaking = true;
      shakeTicks = ticks;
   }

   /**
    * With follow the camera centres on the target unless it is locked; either way it stays inside
    * the map, and the view rectangle and the shake are brought up to date.
    */
   public static final void update(boolean follow) {
      if(follow && !locked) {
         setPosition(targetX, targetY);
      }

      if(TileMap.layer != null) {
         // The max is applied last, so a map narrower than 240 px pins x to 0 rather than going
         // negative.
         x = Math.max(0, Math.min(x, TileMap.layer.width - 240));
         y = Math.max(0, Math.min(y, TileMap.layer.height - 320));
      }

      // For example, x = 100 gives left 68 and right 372: the 240 px view plus 32 on each side.
      viewRect[0] = (short)(x - 32);
      viewRect[1] = (short)(y - 32);
      viewRect[2] = (short)(x + 272);
      viewRect[3] = (short)(y + 352);
      // Ticks count down only while shaking, so shake(3) lasts three updates.
      if(shaking && --shakeTicks <= 0) {
         shaking = false;
      }

      Offsets.x = shaking ? MathUtil.random(-shakeAmount, shakeAmount) : 0;
      Offsets.y = shaking ? MathUtil.random(-shakeAmount, shakeAmount) : 0;
   }
}
