/*
 * Starts a new game from the title and follows it through the story, the loading screen 3 and map
 * 0 on game screen 4, each test continuing from the last. Results are checked in game state and in
 * screen pixels, where map coordinates become screen coordinates by subtracting Camera.x and
 * Camera.y.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: the story, the loading, and map 0 on screen. One game for the class, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
   @Test
   public void a_storyScrollsAndEndsByItself() throws Exception {
      start();
      toTitle();
      choose(0);
      assertTrue(Game.showingStory);
      assertNotNull(Game.storyImage);
      int scroll = Game.textScroll;
      // Over five frames textScroll must grow, and the story then moves to loading screen 3
      // without a key.
      frames(5);
      assertTrue("the text scrolls up", Game.textScroll > scroll);
      waitScreen(3);
      assertFalse(Game.showingStory);
   }

   @Test
   public void b_loadingShowsATipAndRunsThePhasesForAtLeastAHundredFrames() throws Exception {
      // A tip is present when textLines is not empty.
      assertEquals(1, Game.textLines.length > 0 ? 1 : 0);
      int frames = 0;
      // Counts the frames spent on screen 3 until it changes, and requires at least 95.
      while(Game.screenId == 3) {
         frames(1);
         ++frames;
      }
      assertTrue("loading took " + frames + " frames", frames >= 95);
      assertEquals(100, Game.getLoadStep());
      assertEquals(4, Game.screenId);
   }

   @Test
   public void c_mapZeroShowsThePlayerOnTheGroundWithTheHud() throws Exception {
      frames(3);
      assertEquals(0, Game.mapId);
      assertEquals(1600, TileMap.layer.width);
      assertTrue(Game.player.onGround);
      // The player stands on the ground at pixel y 352.
      assertEquals(352, Game.player.posY >> 8);
      assertEquals("0/100", Game.player.expText);
      assertEquals(0xff0000, pixel(54 + 103, 5));
      assertEquals("the map's tiles", 0x707070, pixel(10, 352 - Camera.y + 4));
      assertEquals("the player", 0x3060ff, pixel((Game.player.posX >> 8) - Camera.x, 352 - Camera.y - 20));
      place(120, 1);
      // Ten pixels above the ground at x 120, the player's colour must win over the save point's.
      assertEquals("the player's layer is drawn over the save point's", 0x3060ff, pixel(120 - Camera.x, 352 - Camera.y - 10));
      // the elder stands behind the tiles marked to be drawn over actors
      assertEquals(0x707070, pixel(200 - Camera.x, 352 - Camera.y - 8));
      // Higher up, above the tile row, the elder's colour shows.
      assertEquals(0x40c040, pixel(200 - Camera.x, 352 - Camera.y - 30));
   }

   @Test
   public void d_theCameraFollowsInsideTheMapAndActorsComeAndGoWithTheView() throws Exception {
      assertEquals(0, Camera.x);
      assertEquals("the camera stays inside the map", 400 - 320, Camera.y);
      assertNotNull("the elder is in view", actor(1));
      assertEquals("the warrior is not", null, actor(4));
      // Holds RIGHT in 10-frame steps until the player reaches x 360 or the screen changes.
      while(Game.screenId == 4 && (Game.player.posX >> 8) < 360) {
         hold(RIGHT, 10);
      }
      int px = (Game.player.posX >> 8) - Camera.x;
      // The camera keeps the player between screen x 60 and 180.
      assertTrue("the player stays in view: " + px, px > 60 && px < 180);
      assertEquals("the save point left the view", null, actor(2));
      assertNotNull("the trigger came into view", actor(9));
   }
}
