/*
 * Drives one game through saving and continuing, with the test methods run in name order so each
 * one starts from the state the one before left. The save point writes the two record stores.
 * Dying returns to the title, which checks for the save. Continue reloads the save, and new game
 * over an existing save asks before deleting it. Private Game fields are read through reflection,
 * and save records are read or overwritten directly so the tests can damage a save and then
 * restore it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving at the save point and continuing from the title, through the record stores. In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
   /**
    * Player position taken right after the save in b and compared after the continue in c, so c
    * only means something when b ran first in the same JVM.
    */
   static int savedX, savedY;

   /**
    * Works only for static fields, since the lookup passes null as the instance; lookup or access
    * failures become an AssertionError so the test fails.
    */
   static Object field(String name) {
      try {
         Field f = Game.class.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(null);
      } catch(ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /**
    * Opens the store with create set to false, so a missing store throws; the tests treat record 1
    * as the whole save.
    */
   static byte[] record(String name) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] bytes = store.getRecord(1);
      store.closeRecordStore();
      return bytes;
   }

   /**
    * Replaces record 1 of a store that must already exist.
    */
   static void write(String name, byte[] bytes) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);
      store.setRecord(1, bytes, 0, bytes.length);
      store.closeRecordStore();
   }

   /** Dies on the game screen and goes back to the title, which looks for the save again. */
   static void dieToTitle() throws Exception {
      // Zeroing stats[0] on the game thread makes the player die, which leads to screen 23 and
      // then, after SOFT_RIGHT, to the title.
      onGameThread(() -> Game.player.stats[0] = 0);
      waitScreen(23);
      tap(SOFT_RIGHT);
      waitScreen(2);
      // Two frames give the title time to check for a save before the next key.
      frames(2);
   }

   @Test
   public void a_continueWithoutSaveSaysSoAndBackClosesIt() throws Exception {
      start();
      toTitle();
      // With no save, the title stays on screen 2 and raises the back dialog instead of loading.
      choose(1);
      assertEquals(2, Game.screenId);
      assertEquals(true, field("showBackDialog"));
      tap(SOFT_RIGHT);
      assertEquals(false, field("showBackDialog"));
      // UP moving the menu from 1 to 0 shows the closed dialog no longer takes the keys.
      tap(UP);
      assertEquals("the menu takes keys again", 0, Game.menuIndex);
   }

   @Test
   public void b_theSavePointSavesBothStoresAndSaysSo() throws Exception {
      newGame();
      onGameThread(() -> {
         // Positions are fixed point with 8 fractional bits, so 120 << 8 is pixel x 120, where the
         // save point stands; each value below is a distinct marker that c expects back.
         Game.player.posX = 120 << 8;
         Game.player.stats[0] = 77;
         Game.player.stats[14] = 345;
         Game.player.stats[35] = 42;
         QuestData.all[0].status = 1;
         QuestData.all[1].status = 99;
         MapData.variables[0] = 5;
      });
      // Two frames let the player's new place count before FIRE uses the save point.
      frames(2);
      tap(FIRE);
      assertEquals("游戏已保存。", field("popupText"));
      assertEquals((byte)1, field("popupType"));
      assertTrue("both stores hold a record", record("CL_GAME_TL").length > 0 && record("CL_GAME_RL").length > 0);
      savedX = Game.player.posX;
      savedY = Game.player.posY;
      // Waiting for the popup to clear means c starts on the plain game screen.
      waitFor("the popup to end", () -> field("popupText") == null);
   }

   @Test
   public void c_continuePreselectedLoadsTheSavedGame() throws Exception {
      // Every saved value is overwritten, so c's assertions can only pass if the load restores
      // them.
      onGameThread(() -> {
         Game.player.posX = 300 << 8;
         Game.player.stats[14] = 0;
         Game.player.stats[35] = 0;
         QuestData.all[0].status = QuestData.all[1].status = 0;
         MapData.variables[0] = 0;
      });
      frames(2);
      onGameThread(() -> Game.player.stats[0] = 0);
      waitScreen(23);
      // a continue that did not take the saved map would load map 1
      onGameThread(() -> Game.mapId = 1);
      tap(SOFT_RIGHT);
      waitScreen(2);
      frames(2);
      // Because a save exists, the title preselects continue, so FIRE alone loads.
      assertEquals("continue is preselected", 1, Game.menuIndex);
      tap(FIRE);
      assertEquals(3, Game.screenId);
      waitScreen(4);
      frames(2);
      assertEquals(0, Game.mapId);
      assertEquals(savedX, Game.player.posX);
      assertEquals(savedY, Game.player.posY);
      assertEquals(77, Game.player.stats[0]);
      assertEquals(345, Game.player.stats[14]);
      // stats[35] is checked through the rebuilt text, where 42 shows as "42/100".
      assertEquals("42/100", Game.player.expText);
      assertEquals(1, QuestData.all[0].status);
      assertEquals(99, QuestData.all[1].status);
      assertEquals(5, MapData.variables[0]);
   }

   @Test
   public void d_aSaveWithARecordCutShortLoadsAsNoSave() throws Exception {
      // 9 differs from the saved 5, so it survives only if nothing is loaded.
      onGameThread(() -> MapData.variables[0] = 9);
      dieToTitle();
      byte[] whole = record("CL_GAME_TL");
      // The record is cut after dieToTitle, once the title has found the save; the failure must
      // therefore come from the load, which treats the shortened record as no save.
      write("CL_GAME_TL", Arrays.copyOf(whole, whole.length - 1));
      tap(FIRE);
      assertEquals(2, Game.screenId);
      assertEquals(true, field("showBackDialog"));
      assertEquals("nothing was loaded", 9, MapData.variables[0]);
      tap(SOFT_RIGHT);
      // Restores the full record so e starts from a valid save.
      write("CL_GAME_TL", whole);
   }

   @Test
   public void e_startWithASaveAsksCancelKeepsItConfirmDeletesIt() throws Exception {
      byte[] world = record("CL_GAME_TL");
      // UP moves from continue to new game; with a save, FIRE asks before deleting.
      tap(UP);
      tap(FIRE);
      assertEquals(true, field("confirmDelete"));
      tap(SOFT_RIGHT);
      assertEquals(false, field("confirmDelete"));
      assertFalse(Game.showingStory);
      assertArrayEquals("cancel keeps the save", world, record("CL_GAME_TL"));
      tap(FIRE);
      // FIRE asks again, and SOFT_LEFT confirms, which starts the story.
      tap(SOFT_LEFT);
      assertTrue(Game.showingStory);
      // After confirming, only the CL_GAME_RL store remains, and its record holds the starting
      // stats.
      assertEquals("[CL_GAME_RL]", Arrays.toString(RecordStore.listRecordStores()));
      // The one-element array carries the result out of the lambda run on the game thread.
      final boolean[] loaded = new boolean[1];
      onGameThread(() -> loaded[0] = SaveData.load("CL_GAME_RL", 1));
      assertTrue(loaded[0]);
      assertArrayEquals("a new game's role", PlayerActor.START, SaveData.saved.stats);
   }
}
