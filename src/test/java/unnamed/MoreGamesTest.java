/*
 * Starts in Engine mode 1 with a more-games address in the application properties and answers the
 * splash's sound question with the left soft key. It then picks title item 2 and looks for the
 * address in what the emulator prints.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Engine mode 1: Engine's own sound choice and more games. */
public class MoreGamesTest {
   @Test
   public void theSplashAsksForSoundAndMoreGamesOpensItsAddress() throws Exception {
      start("Engine-Mode: 1", "Engine-More-Games: http://localhost:8080/games");
      waitFor("the splash's sound question", () -> Game.screenId == 0 && Ui.frameTime > 0 && Engine.mode == 1);
      // Forty-five frames with no change show that the splash holds until a key answers it.
      frames(45);
      assertEquals("the splash waits for the answer", 0, Game.screenId);
      tap(SOFT_LEFT);
      waitScreen(2);
      frames(2);
      assertTrue("screen 22 took Engine's choice", Settings.soundOn);
      assertEquals("更多游戏", Game.menuItems[2]);
      PrintStream out = System.out;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // Standard output goes to a buffer while the item runs, and the finally block restores it
      // even if the item fails.
      System.setOut(new PrintStream(log, true));
      try {
         choose(2);
         frames(10);
      } finally {
         System.setOut(out);
      }
      assertTrue("the phone was asked to open the address", log.toString().contains("http://localhost:8080/games"));
      assertTrue("this phone needs no exit for it", Game.running);
      assertEquals(2, Game.screenId);
   }
}
