package unnamed;

/**
 * The key state as a bit mask: 1 up, 2 down, 4 left, 8 right, 1024 key 0, 2048 '#', 4096 fire,
 * 8192 right soft, 16384 left soft. keys is the live mask that Game's key handlers write and that
 * isPressed reads. A key pressed and released between two frames is kept for the next frame.
 */
public final class Input {
   public static int keys;
   private static int held;
   private static int taps;

   public static final boolean isPressed(int mask) {
      return (keys & mask) != 0;
   }

   public static final boolean anyPressed() {
      return keys != 0;
   }

   /**
    * Consumes every key: one still held counts again only when it is pressed again.
    */
   public static final void clear() {
      keys = 0;
      held = 0;
      taps = 0;
   }

   public static final void setState(int state) {
      // A bit newly pressed since the last state is kept until tick, so a press released before
      // the frame still counts once.
      taps |= state & ~held;
      held = state;
   }

   /**
    * Once a frame, before the frame reads the keys.
    */
   public static final void tick() {
      // Held keys plus the taps since the last tick; the taps are then dropped.
      keys = held | taps;
      taps = 0;
   }

   /**
    * The negative codes and the digit keys 2, 4, 5, 6 and 8 give the same bits; an unknown code
    * gives 0.
    */
   public static final int mapKey(int keyCode) {
      switch(keyCode) {
      case -7:
         return 8192;
      case -6:
         return 16384;
      case -5:
      case 53:
         return 4096;
      case -4:
      case 54:
         return 8;
      case -3:
      case 52:
         return 4;
      case -2:
      case 56:
         return 2;
      case -1:
      case 50:
         return 1;
      case 35:
         return 2048;
      case 48:
         return 1024;
      default:
         return 0;
      }
   }
}
