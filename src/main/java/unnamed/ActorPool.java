package unnamed;

/**
 * Fills Game's 80 actor slots with plain shells before the first map is loaded.
 */
public final class ActorPool {
   public static final void init() {
      // Every slot gets its own Entity, so no slot of Game.actors is null after this runs.
      for(int i = 0; i < Game.actors.length; ++i) {
         Game.actors[i] = new Entity();
      }
   }
}
