/*
 * Holds one global flag: whether sound is on.
 */
package unnamed;

public final class Settings {
   public static boolean soundOn;
}
