/*
 * Plays one game on map 0 in name order, each test going on from the last. The tests cover walking
 * and the double jump, walls, an attack that kills the warrior and levels up, and the map on key
 * 0. They end with damage, blinking and death, which lead back to the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player on map 0, one game for the class, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {
   /**
    * Gives whole pixels from the fixed-point position; for example, 90112 >> 8 is 352.
    */
   static int x() {
      return Game.player.posX >> 8;
   }

   static int y() {
      return Game.player.posY >> 8;
   }

   @Test
   public void a_walksTurnsAndJumpsTwiceOnlyThenLands() throws Exception {
      start();
      toTitle();
      newGame();
      int x = x();
      hold(RIGHT, 10);
      assertTrue(x() > x + 20);
      assertEquals(1, Game.player.facing);
      x = x();
      hold(LEFT, 5);
      assertTrue(x() < x);
      assertEquals(-1, Game.player.facing);
      tap(UP);
      assertFalse(Game.player.onGround);
      frames(4);
      int top = y();
      tap(UP);
      frames(4);
      assertTrue("the second jump lifts again", y() < top - 10);
      frames(2);
      int second = y();
      // A third UP while still in the air may lift the player by no more than 8 pixels in one
      // frame.
      tap(UP);
      frames(1);
      assertTrue("no third jump", y() >= second - 8);
      waitFor("landing", () -> Game.player.onGround);
      assertEquals(352, y());
   }

   @Test
   public void b_wallsAndTheMapsEdgeStopThePlayer() throws Exception {
      place(600, 1);
      hold(RIGHT, 20);
      // The player stops 12 pixels short of both the wall at 640 and the edge at 0, so its body
      // reaches 12 pixels ahead of its x.
      assertEquals("stopped at the wall of column 40", 640 - 12, x());
      place(30, -1);
      hold(LEFT, 15);
      assertEquals("stopped at the map's left edge", 12, x());
   }

   @Test
   public void c_theAttackHurtsAMonsterAndAKillLevelsUp() throws Exception {
      onGameThread(() -> Game.player.stats[35] = 70);
      place(700, 1);
      final Entity warrior = actor(4);
      int hits = 0;
      // Hits until the warrior's health is spent, at most 40 times, each time from 24 pixels to
      // its left and facing it.
      while(warrior.stats[0] > 0 && hits < 40) {
         onGameThread(() -> {
            Game.player.posX = warrior.posX - (24 << 8);
            Game.player.facing = 1;
         });
         tap(FIRE);
         frames(4);
         if(hits++ == 0) {
            assertTrue("the first hit takes health", warrior.stats[0] < 30);
            assertEquals("its health bar shows", 0xf00000, pixel((warrior.posX >> 8) - Camera.x - 14, (warrior.posY >> 8) - Camera.y - 79));
         }
      }
      waitFor("level 2", () -> Game.player.stats[19] == 2);
      assertTrue("the overlay tells of it", PlayerActor.levelUp);
      frames(1);
      assertEquals("110 experience is 100 for the level and 10 over", "10/150", Game.player.expText);
      assertEquals(120, Game.player.stats[1]);
      waitFor("the warrior to be removed", () -> actor(4) == null);
   }

   @Test
   public void d_keyZeroShowsAndHidesTheMap() throws Exception {
      waitScreen(4);
      frames(2);
      tap(KEY0);
      assertTrue(Game.showInfo);
      frames(1);
      // The map draws x / 8 and y / 8 from an origin at (20, 135), and the dot sits one pixel
      // higher. For example, a player at (600, 352) gives (95, 178).
      assertEquals("the player's dot on the map", 0xff0000, pixel(120 - 100 + (x() >> 3), 160 - 25 + (y() >> 3) - 1));
      tap(KEY0);
      assertFalse(Game.showInfo);
   }

   @Test
   public void e_hurtByAMonsterBlinksAndProtectsThenFlashesAndDies() throws Exception {
      place(1150, 1);
      final int hp = Game.player.stats[0];
      waitFor("a projectile hit", () -> Game.player.stats[0] < hp);
      assertEquals("6 attack less 3 defence", hp - 3, Game.player.stats[0]);
      assertTrue(Game.player.invincibleTicks > 20);
      final boolean[] hurt = new boolean[1];
      // The call's result, taken on the game thread, tells whether the 50 damage landed.
      onGameThread(() -> hurt[0] = Game.player.receiveDamage(50));
      assertFalse("no second hit while it blinks", hurt[0]);
      assertTrue(pixel(120, 0) != 0xff0000 && pixel(120, 0) != 0xffffff);
      // Sets health to a fifth of stats[1], which test c found to be 120, giving 24.
      onGameThread(() -> Game.player.stats[0] = Game.player.stats[1] / 5);
      frames(2);
      int border = pixel(120, 0);
      assertTrue("the border flashes at a fifth", border == 0xff0000 || border == 0xffffff);
      onGameThread(() -> Game.player.stats[0] = 1);
      waitScreen(23);
      assertTrue(Game.player.dying);
      // The right soft key on screen 23 leads back to the title.
      tap(SOFT_RIGHT);
      waitScreen(2);
   }
}
