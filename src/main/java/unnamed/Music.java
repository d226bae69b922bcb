package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music through MMAPI. Tune n is the resource /snd/n.mid, played in a loop.
 */
public final class Music {
   static int current = -1;
   private static Player player;

   public static final void play(int tune) {
      // The same tune goes on playing rather than starting over.
      if(current == tune) {
         return;
      }

      stop();
      // Set even when the player cannot be made, so asking for this tune again does not retry
      // until stop or another tune.
      current = tune;

      try {
         InputStream in = Music.class.getResourceAsStream("/snd/" + tune + ".mid");
         player = Manager.createPlayer(in, "audio/midi");
         // -1 loops without end.
         player.setLoopCount(-1);
         player.start();
      } catch (Exception e) {
         // The phone may have no MIDI device; the game goes on silent.
         System.out.println("Music: " + e);
      }
   }

   public static final void stop() {
      current = -1;
      if(player != null) {
         player.close();
         player = null;
      }
   }
}
