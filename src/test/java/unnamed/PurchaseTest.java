/*
 * Runs Engine mode 2 through the purchase prompt on map 2. An unpaid answer and a cancel both send
 * play back to the title, and a paid answer keeps play going. Billing is set paid only before the
 * last test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import billing.Billing;

/** Engine mode 2: the purchase gate on map 2, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
   /** A new game, then through the doors' transfer to map 2, past x 728. */
   static void toTheGate() throws Exception {
      newGame();
      // Goes to map 2 directly through enterMap on the game thread, and the move to x 730 then
      // brings screen 27.
      onGameThread(() -> Game.enterMap(2, 48, 272, 0, false));
      waitScreen(4);
      assertEquals(2, Game.mapId);
      onGameThread(() -> Game.player.posX = 730 << 8);
      waitScreen(27);
   }

   @Test
   public void a_confirmingAsksBillingWhichAnswersUnpaidSoTheTitleShows() throws Exception {
      start("Engine-Mode: 2");
      waitFor("the splash", () -> Engine.mode == 2);
      frames(45);
      tap(SOFT_RIGHT);
      waitScreen(2);
      frames(2);
      toTheGate();
      tap(SOFT_LEFT);
      waitScreen(2);
      assertFalse(Engine.purchased);
   }

   @Test
   public void b_cancellingAlsoReturnsToTheTitle() throws Exception {
      toTheGate();
      // DOWN comes before the right soft key, where test a confirms at once with the left.
      tap(DOWN);
      tap(SOFT_RIGHT);
      waitScreen(2);
      assertFalse(Engine.purchased);
   }

   @Test
   public void c_aPaidAnswerGoesOnPlaying() throws Exception {
      Billing.setPaid(true);
      toTheGate();
      tap(SOFT_LEFT);
      waitScreen(4);
      assertTrue(Engine.purchased);
      frames(5);
      assertEquals("the gate stays open", 4, Game.screenId);
   }
}
