/*
 * Plays one game with sound on through the in-game menu, each test going on from where the one
 * before stopped. The tests cover the menu opened over the world, the portable shop's animation
 * screen, and the pause that hideNotify brings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu, the portable shop's animation and pausing; one game, sound on, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   /**
    * The left soft key from play gives screen 7, and the wait on windowsReady then hands off with
    * the painting thread.
    */
   static void openMenu() throws Exception {
      tap(SOFT_LEFT);
      assertEquals(7, Game.screenId);
      waitFor("the menu's window", () -> Ui.windowsReady);
   }

   @Test
   public void a_theSoftKeyOpensTheMenuOverTheWorldAndContinueOrBackReturn() throws Exception {
      start();
      waitScreen(22);
      // FIRE answers the sound prompt instead of toTitle's right soft key, so sound stays on for
      // the music checks in test c.
      tap(FIRE);
      waitScreen(2);
      frames(2);
      newGame();
      openMenu();
      assertEquals(0, Game.menuIndex);
      // Positions are fixed point with 8 fraction bits, so shifted down and less the camera they
      // give a screen point, read here 4 pixels above.
      assertEquals("the world is drawn under it", 0x3060ff, pixel((Game.player.posX >> 8) - Camera.x, (Game.player.posY >> 8) - Camera.y - 4));
      // From item 0, UP wraps to item 3, and DOWN brings it back to 0.
      tap(UP);
      assertEquals(3, Game.menuIndex);
      tap(FIRE);
      assertEquals("双倍经验 shows as it is", 7, Game.screenId);
      tap(DOWN);
      assertEquals(0, Game.menuIndex);
      tap(FIRE);
      assertEquals(4, Game.screenId);
      openMenu();
      tap(SOFT_RIGHT);
      assertEquals(4, Game.screenId);
   }

   @Test
   public void b_thePortableShopPlaysItsAnimationOverTheMapThenTheGameGoesOn() throws Exception {
      openMenu();
      tap(DOWN);
      tap(FIRE);
      assertEquals(20, Game.screenId);
      assertNotNull(AnimPlayer.current);
      assertEquals(0xffd700, pixel((Game.player.posX >> 8) - Camera.x, (Game.player.posY >> 8) - Camera.y - 10));
      waitScreen(4);
      assertTrue("it played ten frames of three ticks", AnimPlayer.frame >= 30);
      assertNull(AnimPlayer.current);
   }

   @Test
   public void c_hidingPausesAndStopsTheMusicAndBackResumesBoth() throws Exception {
      assertEquals(0, Music.current);
      onGameThread(() -> game.hideNotify());
      assertTrue(Game.paused);
      assertEquals(-1, Music.current);
      Thread.sleep(300);
      assertEquals("the pause image", 0x406080, pixel(120, 160));
      // Kept to show that the player did not move while the game was paused.
      double x = Game.player.posX;
      tap(SOFT_RIGHT);
      assertFalse(Game.paused);
      assertEquals(0, Music.current);
      assertEquals(4, Game.screenId);
      assertEquals(x, Game.player.posX, 0);
   }
}
