package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of the map. posX, posY, speeds and accelerations are 8.8 fixed point world pixels;
 * posY is at the feet. The low 16 bits of flags are the actor record's flags (2 not created
 * unforced, 4 always active, 8 visible, 16 kept across maps, 32 decides no next state, 64 may
 * come back, 128 disabled, 256 no gravity); the bits above are states (0x80000 kind set-up
 * pending, 0x100000 hit, 0x200000 dead, 0x400000 an event just ended). A mask for hasFlag,
 * addFlag and clearFlag carries a tag in its top bits, 0x80000000 for record flags and
 * 0x40000000 for states; hasFlag wants every bit of the mask.
 */
public class Entity {
   public static final short[] tmpRect = new short[4];
   public static final short[] bounds = new short[4];
   private static final short[] hitRect = new short[4];
   private static final short[] bodyRect = new short[4];
   /** Actors activated since the map was entered. */
   public static int sequence;
   /** Experience that every monster killed gives on top of its own. */
   public static short extra;
   public int actorId = -1;
   public int slot = -1;
   /** The colour of the body box drawn while debugging. */
   public int color = 16777215;
   public int layer;
   public int flags;
   public int posX;
   public int posY;
   public int speedX;
   public int speedY;
   public int accelX;
   public int accelY;
   public int animation;
   public int facing = 1;
   public int typeId;
   public int behaviour;
   public int timer;
   public boolean moved;
   /** The animation being played. */
   public Sprite input;
   /** 0 health, 1 maximum health, 2 magic, 3 maximum magic, 4 attack, 5 defence, 6 experience given, 11 experience to the next level, 14 money, 19 level, 35 experience. */
   public int[] stats = new int[40];
   /**
    * This is a snapshot of stats. update copies it back when maximum health reads 0.
    */
   private final int[] kept = new int[40];
   public int[] offsets = new int[4];
   public int[] params = new int[4];
   public boolean[] pinned = new boolean[2];
   public int collisionFrame = 1;
   public boolean hitWall;
   public boolean hitCeiling;
   public boolean hitEdge;
   public boolean onGround;
   public boolean onLedge;
   /** Set by the move that landed. */
   public boolean turning;
   public boolean pendingCharge;
   public int stunTimer;
   public int deathSlot;
   public int attackRange;
   public int contactDamage;
   public int timeLeft;
   public int eventSlot = -1;
   public int eventPhase;
   public boolean scriptMoving;
   public boolean scriptActing;
   public boolean scriptBlocking;
   public int scriptTargetX;
   /** Offset of the actor's record in EntityTypes.actorData, or -1. */
   int record = -1;
   private int deathScript = -1;

   public static final void setActorData(int actorId, short offset, int value) {
      // offset is relative to the actor's record. The value is cut to 16 bits.
      EntityTypes.actorData[EntityTypes.actorOffsets[actorId] + offset] = (short)value;
   }

   /** Record offsets kept for persistent actors across maps, and no attributes. */
   public static final byte[][] getSaveLayout() {
      // Offsets 2, 3, 7, 8 and 9 are the flags, facing, animation, x and y that bind reads.
      return new byte[][]{{2, 3, 7, 8, 9}, null};
   }

   /** Refuses an actor whose record forbids an unforced creation. */
   public boolean activate(int slot, int actorId, boolean force) {
      // Record offset 2 holds the flags; bit 2 blocks creation unless forced. A negative actorId
      // is anonymous and never refused.
      if(actorId >= 0 && !force && (EntityTypes.actorData[EntityTypes.actorOffsets[actorId] + 2] & 2) != 0) {
         return false;
      }

      this.slot = slot;
      this.actorId = actorId;
      // Anonymous actors are counted too.
      ++sequence;
      if(actorId >= 0) {
         bind(EntityTypes.actorOffsets[actorId]);
      }

      return true;
   }

   /** Takes type, animation set, flags, facing, layer, place and, when it has none, stats from the record at offset. */
   final void bind(int offset) {
      short[] data = EntityTypes.actorData;
      record = offset;
      typeId = data[offset];
      input = new Sprite(EntityTypes.animations[data[offset + 1]]);
      // The & 65535 stops a negative short from setting state bits through sign extension. 524288
      // is 0x80000, kind set-up pending.
      flags = data[offset + 2] & 65535 | 524288;
      facing = data[offset + 3];
      layer = data[offset + 4];
      animation = data[offset + 7];
      // Record places are whole pixels, shifted into 8.8 fixed point: 100 becomes 25600.
      posX = data[offset + 8] << 8;
      posY = data[offset + 9] << 8;
      // Stats are seeded only while maximum health is 0, so a rebound actor keeps its own. 16404
      // is 0x4000 | 20, record offset 20.
      if(stats[1] == 0) {
         stats[0] = stats[1] = data[offset + 5];
         stats[4] = data[offset + 6];
         stats[6] = readAttr(16404);
         System.arraycopy(stats, 0, kept, 0, stats.length);
      }
   }

   public boolean deactivate() {
      if(slot < 0) {
         return false;
      } else {
         slot = -1;
         return true;
      }
   }

   public void init() {
      setAnim(animation);
   }

   public void onDeactivated() {
      if(input != null) {
         input.release();
         input = null;
      }
   }

   /** Refills the stats when they were cleared, and counts the timers down. */
   public void update() {
      // Cleared stats come back from the snapshot that updateAnimation took on the last tick.
      if(stats[1] == 0) {
         System.arraycopy(kept, 0, stats, 0, stats.length);
      }

      if(stunTimer > 0) {
         --stunTimer;
      }

      // timeLeft 0 means no limit. Expiry kills with keep, so the record is not marked and no
      // death script runs.
      if(timeLeft > 0 && --timeLeft == 0) {
         kill(true);
      }
   }

   /** False once the actor has left the pool. */
   public boolean updateLogic() {
      if(slot < 0) {
         return false;
      } else {
         checkCollisions();
         return true;
      }
   }

   public void updateAnimation() {
      if(input != null) {
         input.update();
      }

      // The snapshot follows stats every tick, so a restore brings back the last ticked values.
      System.arraycopy(stats, 0, kept, 0, stats.length);
   }

   /**
    * Plays this actor's keyframes of the running event: at a keyframe's step it takes the
    * keyframe's speed (pixels a step) and animation. eventPhase turns 1 at the last keyframe.
    */
   public void updateEvent() {
      // eventSlot must belong to the running event. Keyframes are 4 shorts: step, speed x, speed
      // y, and animation (negative keeps the current one).
      short[] keys = EntityTypes.eventScripts[Game.curEvent][eventSlot];
      for(int k = 0; k < keys.length; k += 4) {
         if(keys[k] == Game.eventStep) {
            // Pixels a step become 8.8 fixed point: 3 gives 768.
            speedX = keys[k + 1] << 8;
            speedY = keys[k + 2] << 8;
            if(keys[k + 3] >= 0) {
               setAnim(keys[k + 3]);
            }

            // Only horizontal speed turns the actor, so a vertical-only keyframe keeps its facing.
            if(keys[k + 1] != 0) {
               facing = keys[k + 1] > 0 ? 1 : -1;
            }

            eventPhase = k + 4 >= keys.length ? 1 : 0;
         }
      }

      // The last keyframe's speed keeps applying on every step until the next keyframe.
      posX += speedX;
      posY += speedY;
      if(input != null) {
         input.update();
      }
   }

   /** Walks two pixels a tick toward scriptTargetX. */
   public void stepScriptMove() {
      int dx = scriptTargetX - (posX >> 8);
      facing = dx < 0 ? -1 : 1;
      // The step is clamped to 2 px. dx = 5 moves 2 px, and dx = 1 lands exactly on the target.
      posX += Math.max(-2, Math.min(2, dx)) << 8;
      if(dx >= -2 && dx <= 2) {
         scriptMoving = false;
         // Each running move lowers MapData.pendingMoves once: here when it arrives, or in
         // clearPath when it is cut short.
         --MapData.pendingMoves;
      }
   }

   /** Plays the action the script started to its end. */
   public void stepScriptAction() {
      input.update();
      if(input.isSet(4)) {
         scriptActing = false;
         --MapData.pendingActions;
      }
   }

   public void paint(Graphics g) {
      if(input != null) {
         input.drawFrame(g, input.imageIndex, input.frameIndex, (posX >> 8) - Camera.x + Offsets.x, (posY >> 8) - Camera.y + Offsets.y, facing < 0, null);
         if(Debug.enabled) {
            fillBounds(1, bodyRect);
            g.setColor(color);
            g.drawRect(bodyRect[0] - Camera.x, bodyRect[1] - Camera.y, bodyRect[2] - bodyRect[0], bodyRect[3] - bodyRect[1]);
         }
      }
   }

   public final boolean hasFlag(int mask) {
      // 1073741823 is 0x3FFFFFFF and strips the tag bits. A bare tag leaves an empty mask, so
      // hasFlag(0x80000000) is always true.
      mask &= 1073741823;
      return (flags & mask) == mask;
   }

   /** Tests the type flags of the actor's type. */
   public final boolean testFlag(int mask) {
      return (EntityTypes.typeFlags[typeId] & mask) != 0;
   }

   public final void addFlag(int mask) {
      flags |= mask & 1073741823;
   }

   public final void clearFlag(int mask) {
      flags &= ~(mask & 1073741823);
   }

   public final void focusCamera() {
      Camera.targetX = posX >> 8;
      Camera.targetY = (posY >> 8) - 32;
   }

   /** ids 0x4000 | n read offset n of the actor's record. */
   public final short readAttr(int id) {
      return EntityTypes.actorData[record + (id & 16383)];
   }

   /** A disabled actor is hidden and does nothing. */
   public final void setEnabled(boolean enabled) {
      if(enabled) {
         // -129 clears the disabled bit 128 and 8 sets visible; the other branch does the reverse.
         flags = flags & -129 | 8;
      } else {
         flags = flags & -9 | 128;
      }
   }

   public void setAnim(int n) {
      animation = n;
      if(input != null) {
         input.setFrame(n);
      }
   }

   /** 0 faces the way the actor moves. */
   public final void setFacing(int direction) {
      if(direction != 0) {
         facing = direction;
      } else if(speedX != 0) {
         // With direction 0 and no horizontal speed, facing stays as it was.
         facing = speedX > 0 ? 1 : -1;
      }
   }

   /**
    * Enters state n and takes its speed from property 16403: 1 walks ahead, 2 runs at the player,
    * 9 steps toward the player, 11 runs away; any other state stands.
    */
   public boolean setState(int n) {
      behaviour = n;
      timer = 0;
      // -2147483616 is 0x80000000 | 32, which sets record flag 32, decides no next state.
      addFlag(-2147483616);
      // 16403 is record offset 19, in whole pixels a tick. Without a record every state stands.
      int speed = record >= 0 ? readAttr(16403) << 8 : 0;
      // A player at the same x counts as to the right.
      int toPlayer = Game.player.posX >= posX ? 1 : -1;
      switch(n) {
      case 1:
         speedX = facing * speed;
         break;
      case 2:
         // With property 1, speed is 256, so state 2 moves 512, which is 2 px a tick.
         speedX = toPlayer * speed * 2;
         break;
      case 9:
         speedX = toPlayer * speed;
         break;
      case 11:
         speedX = -toPlayer * speed * 2;
         break;
      default:
         speedX = 0;
         break;
      }

      return true;
   }

   /** Enters state s and, with reset, plays animation s. */
   public boolean applyStateAction(int s, boolean reset) {
      setState(s);
      if(reset) {
         setAnim(s);
      }

      return true;
   }

   public final void resetState() {
      behaviour = 0;
      timer = 0;
      speedX = speedY = accelX = accelY = 0;
   }

   public final void clearPath() {
      if(scriptMoving) {
         scriptMoving = false;
         // Only a running move is counted down, so calling this twice leaves pendingMoves right.
         --MapData.pendingMoves;
      }
   }

   /** Back to a fresh state that decides its next move. */
   public final void clearAll() {
      resetState();
      clearPath();
      clearFlag(-2147483616);
      pendingCharge = false;
      stunTimer = 0;
   }

   /** The script that runs when this actor is killed, -1 none. */
   public final void setStart(int script) {
      deathScript = script;
   }

   public final boolean canSee(Entity other) {
      // An actor directly above or below counts as seen.
      return (other.posX - posX) * facing >= 0;
   }

   /** The player within range pixels across and 48 up or down; with ahead, also in front. */
   public final boolean inRange(int range, boolean ahead) {
      int dx = Math.abs(Game.player.posX - posX) >> 8;
      int dy = Math.abs(Game.player.posY - posY) >> 8;
      return dx <= range && dy <= 48 && (!ahead || canSee(Game.player));
   }

   public final void stop() {
      speedX = 0;
      accelX = 0;
   }

   /**
    * Leaves the pool. Unless keep, the record is marked so that the actor is not created again
    * (flag 64 lets it back once out of view), and its death script starts.
    */
   public final void kill(boolean keep) {
      // A reference whose slot now holds another actor is ignored, so it cannot destroy that
      // actor.
      if(slot < 0 || Game.actors[slot] != this) {
         return;
      }

      if(!keep) {
         if(actorId >= 0) {
            // Record flag 2 blocks unforced creation, so the actor is not created again.
            setActorData(actorId, (short)2, EntityTypes.actorData[record + 2] | 2);
         }

         if(deathScript >= 0) {
            MapData.start(deathScript, this);
         }
      }

      Game.destroyActor(slot);
   }

   public final void removeSelf() {
      kill(true);
   }

   /** Creates an anonymous actor from the record of actor id, unless there is no slot. */
   public final Entity spawn(int id, int x, int y, boolean noSlot) {
      // This returns before any slot is taken.
      if(noSlot) {
         return null;
      }

      Game.setClassFromActor(id);
      Entity actor = Game.createActor(-1, true);
      if(actor != null) {
         actor.bind(EntityTypes.actorOffsets[id]);
         // x and y are taken as already 8.8 fixed point, unlike record places. The new actor takes
         // the spawner's facing.
         actor.posX = x;
         actor.posY = y;
         actor.facing = facing;
         actor.init();
      }

      return actor;
   }

   public final int findFreeSlot() {
      return Game.freeHead;
   }

   /** The first tick of a frame that has a hit box. */
   public final boolean isReady() {
      fillBounds(2, hitRect);
      // frameStarted limits this to one tick a frame. A zero-width hit box means the frame does
      // not attack.
      return input != null && input.frameStarted() && hitRect[0] != hitRect[2];
   }

   /** Box 1 (body) or 2 (hit) of the current frame in world pixels, {left, top, right, bottom}. */
   public final void fillBounds(int box, short[] rect) {
      int x = posX >> 8;
      int y = posY >> 8;
      // Without an animation, both boxes collapse to the point at the feet.
      if(input == null || input.level == null) {
         rect[0] = rect[2] = (short)x;
         rect[1] = rect[3] = (short)y;
      } else {
         short[] frame = input.level.frames[input.frameIndex];
         // Frame shorts 6 to 9 are the body box and 10 to 13 the hit box, as left, top, right and
         // bottom offsets from the feet.
         int at = box == 2 ? 10 : 6;
         // Facing left mirrors the box. Offsets -8 to 12 at x = 100 give 92 to 112 facing right
         // and 88 to 108 facing left.
         if(facing < 0) {
            rect[0] = (short)(x - frame[at + 2]);
            rect[2] = (short)(x - frame[at]);
         } else {
            rect[0] = (short)(x + frame[at]);
            rect[2] = (short)(x + frame[at + 2]);
         }

         rect[1] = (short)(y + frame[at + 1]);
         rect[3] = (short)(y + frame[at + 3]);
      }
   }

   public final short[] rangeOf(int box, short[] rect) {
      fillBounds(box, rect);
      return rect;
   }

   /** This frame's hit box reaches the other's body. */
   public final boolean canAttack(Entity other) {
      if(other == this || other.input == null || !canTarget(other)) {
         return false;
      } else {
         fillBounds(2, hitRect);
         other.fillBounds(1, bodyRect);
         return hitRect[0] != hitRect[2] && MathUtil.intersects(hitRect, bodyRect);
      }
   }

   /** Takes damage less defence, at least 1; false when the actor was dead already. */
   public boolean receiveDamage(int damage) {
      if(stats[0] <= 0) {
         return false;
      } else {
         // Damage 10 against defence 4 takes 6; against defence 12 it takes 1. Health stops at 0.
         damage = Math.max(1, damage - stats[5]);
         stats[0] = Math.max(0, stats[0] - damage);
         // The snapshot gets the new health, so a stats restore cannot undo the hit.
         kept[0] = stats[0];
         // 1074790400 is 0x40000000 | 0x100000, the hit state.
         addFlag(1074790400);
         Effects.add(posX >> 8, (posY >> 8) - 40, damage);
         Ui.addEffect(posX >> 8, (posY >> 8) - 20, 1);
         return true;
      }
   }

   /** Knocks the other back four pixels, unless it is pinned. */
   public final boolean canPush(Entity other, int pin) {
      if(other.pinned[pin]) {
         return false;
      } else {
         // At equal x the push goes right. 4 px is 1024 in 8.8.
         other.posX += (other.posX >= posX ? 4 : -4) << 8;
         return true;
      }
   }

   /** Knocked down: the next hit reaction is the recovery, moving at speed pixels a tick. */
   public final void setCharge(int speed) {
      pendingCharge = true;
      speedX = speed << 8;
   }

   public final void applyTarget(Entity target) {
      facing = target.posX >= posX ? 1 : -1;
   }

   /** The ground shakes: an actor standing on it hops. */
   public final void applyShake(int amount) {
      if(onGround) {
         speedY = -amount << 8;
      }
   }

   /**
    * Moves by the speed under gravity (unless record flag 256) and stops at solid tiles: hitWall
    * across, hitCeiling above, onGround and turning on landing, hitEdge at the map's sides,
    * onLedge when the ground ends ahead.
    */
   public final void moveWithCollision() {
      hitWall = hitCeiling = hitEdge = turning = false;
      // A grounded actor drops its downward speed so gravity does not build up while it stands.
      if(onGround && speedY > 0) {
         speedY = 0;
      }

      // -2147483392 is 0x80000000 | 256, record flag 256, no gravity.
      if(!hasFlag(-2147483392)) {
         // Gravity adds 1 px a tick each tick, up to 10 px a tick (2560).
         speedY = Math.min(speedY + 256, 2560);
      }

      speedX += accelX;
      speedY += accelY;
      int oldX = posX;
      int oldY = posY;
      fillBounds(collisionFrame, bodyRect);
      int left = bodyRect[0] - (posX >> 8);
      // The -1 makes right the box's last pixel instead of one past it.
      int right = bodyRect[2] - (posX >> 8) - 1;
      int top = bodyRect[1] - (posY >> 8);
      int y = posY >> 8;
      posX += speedX;
      int x = posX >> 8;
      int edge = speedX > 0 ? x + right : x + left;
      // The column runs from the head to one px above the feet, so the floor underfoot does not
      // count as a wall.
      if(speedX != 0 && (solidColumn(edge, y + top, y - 1))) {
         hitWall = true;
         // The actor snaps to the tile's edge. Moving right with edge 37 puts the box's right
         // pixel at 31, just before tile 32 to 47. Moving left puts the left pixel at the tile's
         // end plus one.
         posX = (speedX > 0 ? (edge >> 4 << 4) - right - 1 : (edge >> 4 << 4) + 16 - left) << 8;
         x = posX >> 8;
      }

      // TileMap.layer must be loaded before any actor moves.
      hitEdge = x + left <= 0 || x + right >= TileMap.layer.width - 1;
      posY += speedY;
      y = posY >> 8;
      onGround = false;
      if(speedY >= 0 && solidRow(y, x + left, x + right)) {
         // y >> 4 << 12 is the tile's top in 8.8: y = 37 puts the feet at 32 (8192).
         posY = y >> 4 << 12;
         onGround = true;
         // turning is set only when landing from a fall, not when already standing.
         turning = speedY > 0;
      } else if(speedY < 0 && solidRow(y + top, x + left, x + right)) {
         // The head is placed just below the ceiling tile.
         posY = ((y + top >> 4 << 4) + 16 - top) << 8;
         hitCeiling = true;
         speedY = 0;
      }

      // This checks the tile one px past the front edge in the ground row the feet rest on.
      onLedge = onGround && !isSolid(TileMap.layer.tileAt((facing > 0 ? x + right + 1 : x + left - 1) >> 4, (posY >> 8) >> 4));
      moved = posX != oldX || posY != oldY;
   }

   private boolean solidColumn(int x, int top, int bottom) {
      // The last sample is clamped to bottom, so the end pixel is tested even when the span is not
      // a multiple of 16, and at least one tile is always tested.
      for(int y = top; ; y += 16) {
         if(isSolid(TileMap.layer.tileAt(x >> 4, Math.min(y, bottom) >> 4))) {
            return true;
         }

         if(y >= bottom) {
            return false;
         }
      }
   }

   private boolean solidRow(int y, int left, int right) {
      for(int x = left; ; x += 16) {
         if(isSolid(TileMap.layer.tileAt(Math.min(x, right) >> 4, y >> 4))) {
            return true;
         }

         if(x >= right) {
            return false;
         }
      }
   }

   /** Out of the view by more than (mx, my) pixels. */
   public final boolean pastBounds(int mx, int my) {
      int x = posX >> 8;
      int y = posY >> 8;
      return x < Camera.x - mx || x > Camera.x + 240 + mx || y < Camera.y - my || y > Camera.y + 320 + my;
   }

   /** Timer steps a tick: 3, or 1 in slow motion. */
   public final int timeScale() {
      return Ui.slowMotion ? 1 : 3;
   }

   public final boolean isSolid(int tile) {
      // Tile bit 64 marks a solid tile.
      return (tile & 64) != 0;
   }

   public final void onCollide() {
      stop();
   }

   /** Run by updateLogic every tick. */
   public void checkCollisions() {
   }

   public boolean canTarget(Entity other) {
      return other.stats[0] > 0;
   }
}
