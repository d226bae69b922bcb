/*
 * Starts the game once and walks through the title in name order: the splash, the sound prompt,
 * menu movement, settings, and the help and about pages. Each test assumes the screen and menu
 * index the previous one left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static unnamed.GameDriver.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title and its screens, one game started once for the class, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
   @Test
   public void a_splashEndsThenSoundPromptTurnsSoundOnAndShowsTitle() throws Exception {
      start();
      assertEquals(0, Game.screenId);
      // After splash screen 0 comes screen 22, where FIRE turns sound on, starts music 0 and opens
      // the title.
      waitScreen(22);
      tap(FIRE);
      waitScreen(2);
      assertTrue(Settings.soundOn);
      assertEquals(0, Music.current);
      assertEquals("the hidden slot stays empty in mode 0", null, Game.menuItems[2]);
   }

   @Test
   public void b_menuWrapsAroundAndSkipsTheHiddenSlot() throws Exception {
      assertEquals(0, Game.menuIndex);
      // UP from 0 wraps to the last index, 6, and DOWN wraps back to 0. Two DOWNs go 1 then 3,
      // skipping the empty slot 2, and UP from 3 returns to 1.
      tap(UP);
      assertEquals(6, Game.menuIndex);
      tap(DOWN);
      assertEquals(0, Game.menuIndex);
      tap(DOWN);
      tap(DOWN);
      assertEquals(3, Game.menuIndex);
      tap(UP);
      assertEquals(1, Game.menuIndex);
      tap(UP);
      // The last UP only moves the menu back to 0 without leaving the title.
      assertEquals(2, Game.screenId);
   }

   @Test
   public void c_settingsPreselectTheSoundAndApplyOrGoBack() throws Exception {
      choose(3);
      assertEquals(21, Game.screenId);
      // The preselected option follows the current setting: on is 0 and off is 1.
      assertEquals("on is preselected", 0, Game.menuIndex);
      tap(DOWN);
      // DOWN then SOFT_LEFT applies off, which stops the music (Music.current becomes -1).
      tap(SOFT_LEFT);
      assertEquals(2, Game.screenId);
      assertFalse(Settings.soundOn);
      assertEquals(-1, Music.current);
      choose(3);
      assertEquals("off is preselected", 1, Game.menuIndex);
      tap(UP);
      tap(SOFT_RIGHT);
      assertEquals(2, Game.screenId);
      assertFalse("back changes nothing", Settings.soundOn);
   }

   @Test
   public void d_helpAndAboutTurnPagesAndGoBack() throws Exception {
      choose(4);
      assertEquals(9, Game.screenId);
      // The page text is the help wrapped at 220 px; since it has more than 9 lines, it fills more
      // than one page.
      assertEquals(MathUtil.wrapText(TextData.helpTexts[0], Fonts.regular, 220).length, Game.textLines.length);
      assertTrue("the help takes more than one page", Game.textLines.length > 9);
      // LEFT on page 0 stays on page 0; paging does not wrap.
      tap(LEFT);
      assertEquals(0, Game.pageIndex);
      tap(RIGHT);
      assertEquals(1, Game.pageIndex);
      tap(LEFT);
      assertEquals(0, Game.pageIndex);
      tap(SOFT_RIGHT);
      assertEquals(2, Game.screenId);
      choose(5);
      assertEquals(10, Game.screenId);
      assertEquals(MathUtil.wrapText(TextData.aboutTexts[0], Fonts.regular, 220).length, Game.textLines.length);
      // About has one page, so RIGHT cannot move past page 0.
      tap(RIGHT);
      assertEquals("one page only", 0, Game.pageIndex);
      tap(SOFT_RIGHT);
      assertEquals(2, Game.screenId);
   }
}
