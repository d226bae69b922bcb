package unnamed;

/**
 * The global draw offset added to everything drawn in the world; Camera shakes it.
 */
public final class Offsets {
   public static int x;
   public static int y;

   /**
    * Zeroes the shared static offset, so every new instance resets it.
    */
   public Offsets() {
      x = 0;
      y = 0;
   }
}
