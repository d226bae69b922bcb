package unnamed;

/**
 * A character, a door, a trigger, a save point or scenery: it plays its animation and runs the
 * script of its record (offset 14) when the player reaches it. Doors (class 3) and triggers
 * (class 5, once) start it on touch, the others on fire; a class 30 object breaks when hit.
 */
public final class SpriteActor extends Entity {
   private static final short[] playerBody = new short[4];
   private static final short[] body = new short[4];

   public final boolean updateLogic() {
      if(!super.updateLogic()) {
         return false;
      }

      int classId = EntityTypes.kinds[typeId];
      // The flag is dropped and the object disabled in the same update the flag is seen.
      if(classId == 30 && hasFlag(1074790400)) {
         clearFlag(1074790400);
         setEnabled(false);
      }

      int script = EntityTypes.actorData[record + 14];
      // A negative script offset means none. Nothing starts while MapData.active is set.
      if(script >= 0 && !MapData.active && !hasFlag(-2147483520)) {
         Game.player.fillBounds(1, playerBody);
         fillBounds(1, body);
         // Doors and triggers start on overlap alone; the others also need key 4096 pressed.
         boolean touch = classId == 3 || classId == 5;
         if(MathUtil.intersects(playerBody, body) && (touch || Input.isPressed(4096))) {
            Input.clear();
            if(classId == 5) {
               // Kept in the record too, so the trigger stays spent when it leaves the view and
               // is created again.
               if(actorId >= 0) {
                  setActorData(actorId, (short)2, EntityTypes.actorData[record + 2] | 128);
               }

               setEnabled(false);
            }

            MapData.start(script, this);
         }
      }

      return true;
   }
}
