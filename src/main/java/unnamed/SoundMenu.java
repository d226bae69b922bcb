package unnamed;

/**
 * The rows of the sound settings screen; row 0 turns sound on.
 */
public final class SoundMenu {
   /**
    * The order matters: index 0 is on and index 1 is off.
    */
   public static final String[] items = new String[]{"开", "关"};
}
