/*
 * Logs messages to standard output with a "DEBUG >> " prefix, and counts actor activations,
 * logging each new count only while enabled is set.
 */
package unnamed;

public final class Debug {
   public static boolean enabled = false;
   public static boolean logKeys = false;
   public static int activeActors;

   public static final void check(boolean condition, String message) {
      if(!condition) {
         log(message);
      }
   }

   public static final void log(String message) {
      System.out.println("DEBUG >> " + message);
   }

   public static final void onActorActivated() {
      ++activeActors;
      if(enabled) {
         log(" ++ _active_actors_count " + activeActors);
      }
   }
}
