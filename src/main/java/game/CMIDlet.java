package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

/**
 * The MIDlet the phone starts. The instance is set on construction, because Game's constructor
 * hands it on to Engine.
 */
public final class CMIDlet extends MIDlet {
   public static CMIDlet instance;
   private Game game;

   public CMIDlet() {
      instance = this;
   }

   protected final void startApp() {
      // Game is built only on the first start, so resuming after a pause shows the same game
      // instead of a fresh one.
      if(game == null) {
         game = new Game();
      }

      Display.getDisplay(this).setCurrent(game);
   }

   protected final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}
