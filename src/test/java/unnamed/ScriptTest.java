/*
 * Plays one new game through map 0's scripts, each test continuing from where the previous one
 * stopped. The player is moved by writing posX on the game thread, in fixed point with 8
 * fractional bits, and then waiting frames for the game to react. Results are checked partly in
 * static game state and partly by sampling colours from the emulator's display. Dialog, choice and
 * quest screens are driven with soft keys once the windows report ready.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shipped map scripts, played through map 0's actors and doors. One game for the class, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
   /**
    * Colours sampled from the screen; PORTRAIT is checked on single pixels where portraits are
    * drawn.
    */
   static final int PORTRAIT = 0xe0c0a0, GOLD = 0xffcc00, RED = 0xff0000, WHITE = 0xffffff, YELLOW = 0xffff00, CYAN = 0x00ffff;

   /** Painted pixels in the box whose colour is near rgb (text is anti-aliased). */
   static int count(int rgb, int x, int y, int w, int h) {
      // Copies the box from the emulator's display image with a row stride of w, and counts pixels
      // whose summed channel distance from rgb is under 60. For example, 0xf0c000 against GOLD
      // gives 15 + 12 + 0 = 27 and is counted, while WHITE against YELLOW gives 255 and is not.
      int[] px = new int[w * h];
      ((org.microemu.device.j2se.J2SEDeviceDisplay)org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(px, 0, w, x, y, w, h);
      int n = 0;
      for(int p : px) {
         n += Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) + Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) + Math.abs((p & 255) - (rgb & 255)) < 60 ? 1 : 0;
      }
      return n;
   }

   static void shows(String what, int rgb, int x, int y, int w, int h) throws InterruptedException {
      // Polls until at least one pixel matches, so a colour drawn a frame late still passes.
      waitFor(what, () -> count(rgb, x, y, w, h) > 0);
   }

   static void ok() throws InterruptedException {
      // The key is pressed only once the windows are ready, so it reaches the open window.
      waitFor("the windows", () -> Ui.windowsReady);
      tap(SOFT_LEFT);
   }

   static void talk(final int x) throws InterruptedException {
      onGameThread(() -> Game.player.posX = x << 8);
      frames(2);
      tap(FIRE);
      // Screen 15 is the dialog screen this expects to open.
      waitScreen(15);
   }

   static int guardX() {
      // Actor 10 is the guard; shifting by 8 gives its pixel x.
      return MapData.findActor(10).posX >> 8;
   }

   @Test
   public void a_theEldersDialogsShowPortraitsStylesPagesAndModes() throws Exception {
      start();
      toTitle();
      newGame();
      talk(190);
      assertEquals(0, Game.dialogLine);
      shows("the portrait on the left", PORTRAIT, 32, 220, 1, 1);
      shows("the speaker's style", GOLD, 4, 248, 232, 64);
      shows("the action sign's colour", RED, 4, 248, 232, 64);
      assertEquals("the action sign plays the elder's action 1", 1, MapData.findActor(1).animation);
      ok();
      // After the first ok the dialog line stays 0, so the text ran onto a second page; gold is
      // gone there, while the red colour carries over.
      assertEquals("the text goes on to a second page", 0, Game.dialogLine);
      assertEquals(15, Game.screenId);
      assertEquals(0, count(GOLD, 4, 248, 232, 64));
      shows("the colour carried across the page", RED, 4, 248, 232, 64);
      ok();
      assertEquals(1, Game.dialogLine);
      shows("the player's portrait on the right", PORTRAIT, 208, 220, 1, 1);
      assertEquals(-1, Game.marker.transform);
      ok();
      assertEquals("mode 1 narrates", 1, Game.dialogMode);
      assertNull(Game.marker);
      shows("the centred box's outlined text", WHITE, 8, 120, 224, 80);
      ok();
      assertEquals(2, Game.dialogMode);
      // Test b starts from the screen reached here.
      waitScreen(18);
   }

   @Test
   public void b_theChoiceBranchesEachWayAndYesAcceptsTheQuest() throws Exception {
      waitFor("the windows", () -> Ui.windowsReady);
      tap(DOWN);
      tap(SOFT_LEFT);
      assertEquals("不愿意 goes to the refusal", 5, Game.dialogLine);
      ok();
      waitScreen(4);
      assertEquals(0, MapData.variables[0]);
      talk(190);
      // Pages through the repeated dialog until it leaves screen 15; the next ok takes the first
      // option without DOWN, which sets variable 0 to 1.
      while(Game.screenId == 15) {
         ok();
      }
      ok();
      assertEquals(4, Game.dialogLine);
      assertEquals(1, MapData.variables[0]);
      ok();
      waitScreen(14);
      shows("the quest's details", CYAN, 4, 236, 232, 80);
      // The quest stays at status 0 until the second SOFT_LEFT confirms the accept.
      assertEquals(0, QuestData.all[0].status);
      tap(SOFT_LEFT);
      assertTrue(Game.acceptingQuest);
      tap(SOFT_LEFT);
      assertEquals("accepted", 1, QuestData.all[0].status);
      shows("the accept text", YELLOW, 45, 125, 150, 70);
      tap(SOFT_LEFT);
      tap(SOFT_RIGHT);
      // SOFT_LEFT closes the accept text and SOFT_RIGHT leaves, back to screen 4.
      waitScreen(4);
   }

   @Test
   public void c_theSavePointsPopupIsTimedOnTheGameScreen() throws Exception {
      // The script saves, then shows a type 1 popup.
      onGameThread(() -> Game.player.posX = 120 << 8);
      frames(2);
      tap(FIRE);
      shows("the popup", YELLOW, 40, 130, 160, 60);
      // After 20 frames the game screen and popup are both still up, and the popup then clears
      // without any key, unlike the modal popup in g.
      frames(20);
      assertEquals(4, Game.screenId);
      shows("the popup still", YELLOW, 40, 130, 160, 60);
      waitFor("the popup to go by itself", () -> count(YELLOW, 40, 130, 160, 60) == 0);
   }

   @Test
   public void d_theTriggerPansToAPointRunsTheEventOnItsScreenAndPansBack() throws Exception {
      onGameThread(() -> Game.player.posX = 400 << 8);
      int[] panned = {0};
      waitFor("the event screen", () -> {
         // Keeps the last Camera.x seen on screen 17 before the event screen 19 appears.
         panned[0] = Game.screenId == 17 ? Camera.x : panned[0];
         return Game.screenId == 19;
      });
      // The camera's left edge sits 120 px left of its target, so a pan to 600 leaves Camera.x at
      // 480.
      assertEquals("the camera reached x 600", 480, panned[0], 15);
      frames(5);
      assertEquals("the camera is on the host", guardX() - 120, Camera.x, 4);
      waitScreen(17);
      assertEquals(-1, Game.curEvent);
      // 20 steps of 2 px each come to 40 px of walking, ending near 540.
      assertEquals("the guard walked 2 px a step for 20 steps", 540, guardX(), 2);
      waitScreen(4);
      frames(10);
      assertEquals("the spent trigger does not start again", 4, Game.screenId);
      // Back on the player at x 400, the camera sits at 400 − 120 = 280.
      assertEquals(280, Camera.x);
      assertEquals(1, MapData.variables[1]);
   }

   /**
    * Moves the player onto a door, waits through loading (3) to the game (4), and checks the
    * destination map and pixel position.
    */
   static void door(final int x, int map, int toX, int toY) throws InterruptedException {
      onGameThread(() -> Game.player.posX = x << 8);
      waitScreen(3);
      waitScreen(4);
      frames(2);
      assertEquals(map, Game.mapId);
      assertEquals(toX, Game.player.posX >> 8);
      assertEquals(toY, Game.player.posY >> 8);
   }

   @Test
   public void e_doorsLeadThroughMapsOneAndTwoAndBackKeepingTheMovedGuard() throws Exception {
      // Map 0 at 1560 leads to map 1; map 1 at 600 leads to map 2; map 2 at 16 leads back to map
      // 1; map 1 at 16 leads back to map 0. Variable 0 keeps its value across the maps.
      door(1560, 1, 48, 272);
      assertEquals("type 2 is cleared on entry", 0, MapData.variables[1]);
      assertEquals(1, MapData.variables[0]);
      door(600, 2, 48, 272);
      door(16, 1, 560, 272);
      door(16, 0, 1520, 352);
      assertEquals("the guard kept its place", 540, guardX(), 2);
      assertEquals(1, MapData.findActor(10).facing);
   }

   @Test
   public void f_theGuardsEventRunsOnTheGameScreenAndFireSkipsIt() throws Exception {
      talk(guardX() - 20);
      assertEquals(8, Game.dialogLine);
      ok();
      waitScreen(4);
      frames(3);
      assertEquals(1, Game.curEvent);
      assertTrue("the guard walks back", guardX() < 540 && guardX() > 510);
      assertEquals("the camera is on the host", guardX() - 120, Camera.x, 3);
      // FIRE ends the event at once, and the guard lands on the event's last position, 500.
      tap(FIRE);
      assertEquals(-1, Game.curEvent);
      assertEquals("the rest of the event ran at once", 500, guardX(), 2);
   }

   @Test
   public void g_killingTheWarriorFinishesTheQuestWithAModalPopup() throws Exception {
      onGameThread(() -> {
         Game.player.posX = 730 << 8;
         Game.player.facing = 1;
         Game.player.stats[4] = 999;
         Game.player.invincibleTicks = 60;
      });
      frames(3);
      tap(FIRE);
      // Waits for the death script to mark the quest 99.
      waitFor("the death script", () -> QuestData.all[0].status == 99);
      shows("the popup", 0xabe63c, 20, 130, 200, 60);
      int camera = Camera.x;
      // The player is moved while the modal popup is up, so the camera must stay put for 40
      // frames.
      onGameThread(() -> Game.player.posX = 700 << 8);
      frames(40);
      assertEquals("the world stands still", camera, Camera.x);
      shows("the popup still", 0xabe63c, 20, 130, 200, 60);
      tap(RIGHT);
      frames(2);
      // The camera catches up to 700 − 120 = 580, while the RIGHT that closed the popup does not
      // move the player.
      assertEquals("any key closes it and the world goes on", 580, Camera.x);
      assertEquals("the key is not taken as a move", 700, Game.player.posX >> 8);
   }

   @Test
   public void h_theElderAgainTakesTheFinishedQuestAndGivesItsReward() throws Exception {
      // Values taken before submitting, so the three reward parts below are checked as
      // differences.
      int maxHp = Game.player.stats[1], money = Game.player.stats[14], potions = Item.get((short)1, 0).count;
      talk(190);
      assertEquals("var 0 set: the elder's second greeting", 9, Game.dialogLine);
      ok();
      waitScreen(14);
      ok();
      assertEquals("submitted", 100, QuestData.all[0].status);
      tap(SOFT_LEFT);
      assertTrue(Game.showingReward);
      shows("the reward text", YELLOW, 45, 125, 150, 70);
      assertEquals("最大生命+20,金钱+100,生命药水x2", Game.questRewardText(0));
      tap(SOFT_LEFT);
      assertEquals(maxHp + 20, Game.player.stats[1]);
      assertEquals(money + 100, Game.player.stats[14]);
      assertEquals(potions + 2, Item.get((short)1, 0).count);
      tap(SOFT_RIGHT);
      waitScreen(4);
   }
}
