package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;

import game.CMIDlet;

/**
 * Starts the MIDlet in the headless emulator, in the test's own class loader, and plays it
 * through the Game canvas's key handlers. Each test class runs in a JVM of its own.
 */
final class GameDriver {
   /**
    * Negative codes are the emulator's codes for the arrows, fire and soft keys. KEY0 and POUND
    * are the character codes of '0' and '#'.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY0 = 48, POUND = 35;
   static Game game;

   interface Condition {
      boolean holds();
   }

   /** properties are lines of the MIDlet's application properties, as "Name: value". */
   static Game start(String... properties) throws Exception {
      final ArrayList<String> args = new ArrayList<String>();
      // This keeps Game's statics, as read by the tests, the same ones the running MIDlet writes.
      args.add("--usesystemclassloader");
      // Record stores in memory: a save made by one test class is not seen by the next.
      args.add("--rms");
      args.add("memory");
      // The screen is 240 by 320, so (120, 160), which the tests read, is its centre.
      args.add("--resizableDevice");
      args.add("240");
      args.add("320");
      args.add("game.CMIDlet");
      if(properties.length > 0) {
         // The properties file is deleted when the JVM exits.
         File jad = File.createTempFile("game", ".jad");
         jad.deleteOnExit();
         FileWriter out = new FileWriter(jad);
         for(String line : properties) {
            out.write(line + "\n");
         }
         out.close();
         args.add("--propertiesjad");
         args.add(jad.getAbsolutePath());
      }

      // The emulator runs on a thread of its own, so start can go on to wait for the first painted
      // frame.
      new Thread(() -> org.microemu.app.Headless.main(args.toArray(new String[0]))).start();
      // The display is asked for only once the canvas has painted, so the MIDlet has started.
      waitFor("the game canvas", () -> Ui.frameTime != 0);
      game = (Game)current();
      return game;
   }

   /**
    * Any runtime failure to get the display reads as null.
    */
   static Object current() {
      try {
         return Display.getDisplay(CMIDlet.instance).getCurrent();
      } catch (RuntimeException e) {
         return null;
      }
   }

   /**
    * Runs work between two frames, on the thread that paints, and waits for it. The atomic flag
    * is the handoff: what that thread wrote before it is seen by the test after it.
    */
   static void onGameThread(final Runnable work) throws InterruptedException {
      final AtomicBoolean done = new AtomicBoolean();
      Display.getDisplay(CMIDlet.instance).callSerially(() -> {
         work.run();
         done.set(true);
      });
      // This is poll and not waitFor, since waitFor calls back into onGameThread.
      poll("the game thread", done::get);
   }

   /** Puts the player at x (pixels) on the ground of map 0, facing the way given. */
   static void place(final int x, final int facing) throws InterruptedException {
      onGameThread(() -> {
         Game.player.posX = x << 8;
         // Positions are fixed point with 8 fraction bits: 730 << 8 is 186880. y 352 is where the
         // player lands on map 0.
         Game.player.posY = 352 << 8;
         Game.player.facing = facing;
      });
      frames(2);
   }

   static Entity actor(int id) {
      short slot = Game.actorIndexById[id];
      // A negative slot means no actor with that id exists now.
      return slot < 0 ? null : Game.actors[slot];
   }

   /** The colour at (x, y) of the screen as the game painted it last, as 0xRRGGBB. */
   static int pixel(final int x, final int y) throws InterruptedException {
      final org.microemu.device.j2se.J2SEDeviceDisplay display = (org.microemu.device.j2se.J2SEDeviceDisplay)org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
      final int[] rgb = new int[1];
      onGameThread(() -> display.getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1));
      // The mask drops the alpha byte.
      return rgb[0] & 0xffffff;
   }

   /** Waits until the condition holds, then hands off with the thread that paints. */
   static void waitFor(String what, Condition condition) throws InterruptedException {
      poll(what, condition);
      onGameThread(() -> {});
   }

   static void poll(String what, Condition condition) throws InterruptedException {
      // Each wait fails as an assertion after 20 seconds, checking every 5 ms.
      long end = System.currentTimeMillis() + 20000;
      while(!condition.holds()) {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         Thread.sleep(5);
      }
   }

   static void waitScreen(final int screen) throws InterruptedException {
      waitFor("screen " + screen + " (now " + Game.screenId + ")", () -> Game.screenId == screen);
   }

   /** Waits until the game has painted n more frames. */
   static void frames(int n) throws InterruptedException {
      for(int i = 0; i < n; ++i) {
         // frameTime changes with each painted frame, so waiting for each change in turn counts n
         // frames.
         final long seen = Ui.frameTime;
         poll("a frame", () -> Ui.frameTime != seen);
      }
      // The final handoff makes what the last frame wrote visible here.
      onGameThread(() -> {});
   }

   /** Presses and releases a key between two frames, as the host does, then lets two frames read it. */
   static void tap(final int keyCode) throws InterruptedException {
      onGameThread(() -> {
         game.keyPressed(keyCode);
         game.keyReleased(keyCode);
      });
      frames(2);
   }

   static void hold(final int keyCode, int frameCount) throws InterruptedException {
      // The key stays down across frameCount frames, so the game reads it as held.
      onGameThread(() -> game.keyPressed(keyCode));
      frames(frameCount);
      onGameThread(() -> game.keyReleased(keyCode));
      frames(1);
   }

   /** From the start, through the splash and the sound prompt (sound off), to the title. */
   static void toTitle() throws InterruptedException {
      waitScreen(22);
      tap(SOFT_RIGHT);
      waitScreen(2);
      frames(2);
   }

   /** Moves the title's selection down to item and selects it. */
   static void choose(int item) throws InterruptedException {
      // At most 8 steps are taken, so an item that never comes up cannot loop forever. FIRE is
      // pressed either way.
      for(int i = 0; i < 8 && Game.menuIndex != item; ++i) {
         tap(DOWN);
      }
      tap(FIRE);
   }

   /** From the title with no save: a new game, the story skipped, on map 0. */
   static void newGame() throws InterruptedException {
      tap(FIRE);
      waitFor("the story", () -> Game.showingStory);
      // POUND skips the story.
      tap(POUND);
      // Screen 3 comes before screen 4; both are waited for in that order.
      waitScreen(3);
      waitScreen(4);
      frames(2);
   }
}
