/*
 * Reaches screen 8 from the title with UP and FIRE, and checks that the right soft key returns to
 * the title and that item 6 reopens screen 8. It then ends the MIDlet there with the left soft
 * key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.CMIDlet;

public class ExitTest {
   @Test
   public void exitCancelReturnsToTitleAndConfirmEndsTheMidlet() throws Exception {
      start();
      toTitle();
      assertFalse("right soft on the prompt turns sound off", Settings.soundOn);
      tap(UP);
      tap(FIRE);
      assertEquals(8, Game.screenId);
      tap(SOFT_RIGHT);
      frames(2);
      assertEquals(2, Game.screenId);
      choose(6);
      assertEquals(8, Game.screenId);
      // The keys are sent by hand rather than with tap, because tap's wait for frames would
      // outlast an ended MIDlet.
      onGameThread(() -> {
         game.keyPressed(SOFT_LEFT);
         game.keyReleased(SOFT_LEFT);
      });
      // an ended MIDlet takes no more handoffs
      poll("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(CMIDlet.instance) == null);
      assertFalse(Game.running);
   }
}
