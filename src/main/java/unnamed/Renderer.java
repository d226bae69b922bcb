package unnamed;

/**
 * The one renderer that the game keeps a handle to; drawing itself goes through Graphics.
 */
public final class Renderer {
   private static Renderer instance;

   /**
    * Created on the first call. Nothing is synchronized, so the first call should come from one
    * thread.
    */
   public static final Renderer getInstance() {
      if(instance == null) {
         instance = new Renderer();
      }

      return instance;
   }
}
