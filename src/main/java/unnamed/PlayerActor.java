/*
 * Drives the player from the keys each frame. updateLogic reads Input, sets horizontal speed,
 * starts jumps and attacks, moves with collision, picks the animation and turns experience into
 * levels. Stats live in the inherited stats array, filled from START by newGame or copied from a
 * save by load. receiveDamage starts a 30-tick invincibility that blink and paint show as flicker.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player. Left and right walk, up jumps and jumps once more in the air, fire attacks, key 0
 * shows the map and the left soft key opens the menu. Animations: 0 hurt, 1 stand, 2 walk,
 * 3 jump, 4 attack.
 */
public final class PlayerActor extends Entity {
   /** Set when a level is gained; the overlay tells of it and clears it. */
   public static boolean levelUp;
   /** Stats of a new game. */
   static final int[] START = new int[40];
   public boolean dying;
   public int invincibleTicks;
   public String expText;
   private boolean hidden;
   private int jumps;
   private boolean jumpHeld;

   static {
      // Pairs 0/1 and 2/3 are current and maximum, since a level-up refills 0 from 1 and 2 from 3.
      // 4 is the damage hitActors deals, 11 the experience a level needs, 19 the level and 35 the
      // experience held.
      START[0] = START[1] = 100;
      START[2] = START[3] = 30;
      START[4] = 10;
      START[5] = 2;
      START[11] = 100;
      START[19] = 1;
   }

   public PlayerActor() {
      newGame();
   }

   public final void init() {
      setState(0, 1, true);
      dying = false;
      invincibleTicks = 0;
      hidden = false;
      eventSlot = -1;
      flags |= 8;
      updateExpText();
   }

   public final void newGame() {
      System.arraycopy(START, 0, stats, 0, stats.length);
      updateExpText();
   }

   public final void load(SaveData saved) {
      System.arraycopy(saved.stats, 0, stats, 0, stats.length);
      updateExpText();
   }

   private void updateExpText() {
      expText = stats[35] + "/" + stats[11];
   }

   public final void blink() {
      // Alternates visibility on each call while invincible; once the ticks reach zero the player
      // is shown.
      hidden = invincibleTicks > 0 && !hidden;
   }

   /** (x, y) in pixels. */
   public final void setPosition(int x, int y) {
      posX = x << 8;
      posY = y << 8;
   }

   public final void setDirection(int direction) {
      facing = direction;
   }

   /** Direction 1 faces left, any other right. */
   public final int directionOf(int id) {
      return id == 1 ? -1 : 1;
   }

   public final void setState(int state, int anim, boolean reset) {
      behaviour = state;
      if(anim >= 0) {
         setAnim(anim);
      }

      if(reset) {
         speedX = speedY = 0;
         // Clearing jumps makes the double jump available again.
         jumps = 0;
      }
   }

   public final void stopEvent() {
      eventSlot = -1;
      speedX = speedY = 0;
   }

   public final boolean receiveDamage(int damage) {
      if(invincibleTicks > 0 || dying || !super.receiveDamage(damage)) {
         return false;
      } else {
         invincibleTicks = 30;
         Camera.shake(6);
         // Health at or below zero marks dying, and updateLogic then returns false each frame.
         dying = stats[0] <= 0;
         return true;
      }
   }

   public final void paint(Graphics g) {
      if(!hidden) {
         super.paint(g);
      }
   }

   public final boolean updateLogic() {
      if(!super.updateLogic() || dying) {
         return false;
      }

      // The key that skipped an event is not taken as a move.
      if(hasFlag(1077936128)) {
         clearFlag(1077936128);
         Input.clear();
      }

      if(Input.isPressed(16384)) {
         // Consumes the soft key press so the menu screen does not see it too.
         Input.clear();
         Game.setScreen(7);
         return true;
      }

      if(Input.isPressed(1024)) {
         Input.clear();
         Game.showInfo = !Game.showInfo;
      }

      boolean attacking = animation == 4 && !input.isSet(4);
      if(attacking) {
         speedX = 0;
      } else if(Input.isPressed(4)) {
         speedX = -768;
         facing = -1;
      } else if(Input.isPressed(8)) {
         speedX = 768;
         facing = 1;
      } else {
         speedX = 0;
      }

      boolean up = Input.isPressed(1);
      // A jump needs a fresh press of up. From the ground jumps is 0, so speedY becomes -2304 and
      // jumps becomes 1. A press in the air gives the weaker -2048 and jumps becomes 2, and a
      // third press waits until landing resets jumps.
      if(up && !jumpHeld && !attacking && (onGround || jumps < 2)) {
         speedY = jumps == 0 ? -2304 : -2048;
         onGround = false;
         ++jumps;
      }

      jumpHeld = up;
      if(!attacking && Input.isPressed(4096)) {
         setAnim(4);
         attacking = true;
      }

      // This is taken before moving, so the frame that lands adds effect 0 at the player's
      // position.
      boolean falling = !onGround;
      moveWithCollision();
      if(onGround) {
         jumps = 0;
         if(falling) {
            Ui.addEffect(posX >> 8, posY >> 8, 0);
         }
      }

      if(attacking && isReady()) {
         hitActors();
      }

      if(animation != 0 || input.isSet(4)) {
         // Priority runs attack, then air, then walking, then standing.
         int anim = attacking ? 4 : !onGround ? 3 : speedX != 0 ? 2 : 1;
         if(anim != animation) {
            setAnim(anim);
         }
      }

      // A loop, so one large gain can give several levels. With 100 needed and 250 held, the first
      // pass leaves 150 and needs 150, and the second leaves 0 and needs 225.
      while(stats[35] >= stats[11]) {
         stats[35] -= stats[11];
         stats[11] = stats[11] * 3 / 2;
         ++stats[19];
         stats[1] += 20;
         stats[0] = stats[1];
         stats[3] += 10;
         stats[2] = stats[3];
         stats[4] += 3;
         ++stats[5];
         levelUp = true;
      }

      updateExpText();
      return true;
   }

   /** Hurts what the attack reaches; a monster killed gives its experience. */
   private void hitActors() {
      for(int i = Game.activeHead; i >= 0; i = Game.nextActor[i]) {
         Entity actor = Game.actors[i];
         // Only actors of a type with flag 1 that are not stunned, that canAttack reaches and that
         // receiveDamage accepts are hit.
         if((EntityTypes.typeFlags[actor.typeId] & 1) != 0 && actor.hasFlag(-2147483640) && actor.stunTimer <= 0 && canAttack(actor) && actor.receiveDamage(stats[4])) {
            actor.setAnim(0);
            if(actor.stats[0] <= 0) {
               // Experience comes only with the killing blow, and the level loop in updateLogic
               // converts it.
               stats[35] += actor.stats[6] + extra;
            }
         }
      }
   }
}
