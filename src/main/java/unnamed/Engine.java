package unnamed;

import billing.Billing;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The publisher layer: the splash, the exit screen, the purchase screen and "more games". It
 * reads raw key codes through handleKey. mode is the MIDlet property Engine-Mode: 0 normal,
 * non-zero adds "more games" and asks for sound on the splash, 2 also sells the full game past
 * the start of map 2.
 */
public final class Engine {
   public static int mode;
   public static boolean purchased;
   public static boolean soundOn;
   public static boolean running = true;
   public static boolean done;
   private static int keyUp;
   private static int keyDown;
   private static int keyOk;
   private static int keyBack;
   private static int key;
   private static int ticks;
   private static int selection;
   private static MIDlet midlet;
   private static String moreGamesUrl;

   public Engine(int width, int height, boolean fullScreen) {
   }

   /** Takes the Nokia key codes of up, down, left soft and right soft, negated. */
   public static final void setKeys(int up, int down, int ok, int back) {
      // Negating again gives the raw codes that handleKey stores and take compares.
      keyUp = -up;
      keyDown = -down;
      keyOk = -ok;
      keyBack = -back;
   }

   public final void setup(boolean splash, boolean demo, boolean exitScreen, MIDlet owner) {
      midlet = owner;
      String value = owner.getAppProperty("Engine-Mode");
      // A missing property means mode 0. A value that is not a number throws
      // NumberFormatException.
      mode = value == null ? 0 : Integer.parseInt(value.trim());
      moreGamesUrl = owner.getAppProperty("Engine-More-Games");
   }

   public static final void start() {
      running = true;
      done = false;
      ticks = 0;
      key = 0;
   }

   /** 0 forgets the last key. */
   public static final void handleKey(int code) {
      key = code;
   }

   private static boolean take(int code) {
      // A match is consumed, so one press acts only once. A key that does not match stays for the
      // next test.
      if(key == code) {
         key = 0;
         return true;
      } else {
         return false;
      }
   }

   private static void drawScreen(Graphics g, String text, String left, String right) {
      Game.clearScreen(g, 0);
      g.setColor(16777215);
      g.setFont(Fonts.regular);
      g.drawString(text, 120, 150, 17);
      Game.drawSoftKeys(g, left, right, 16764672, -1);
   }

   public static final void updateSplash() {
      ++ticks;
      // For the first 40 ticks the title shows and keys are not read.
      if(ticks < 40) {
         return;
      }

      // Mode 0 skips the sound question and leaves soundOn as it was.
      if(mode == 0) {
         done = true;
      } else if(take(keyOk)) {
         soundOn = true;
         done = true;
      } else if(take(keyBack)) {
         soundOn = false;
         done = true;
      }
   }

   public static final void drawSplash(Graphics g) {
      if(ticks < 40) {
         drawScreen(g, "手机游戏", null, null);
      } else {
         drawScreen(g, "是否开启声音？", "是", "否");
      }
   }

   public static final void updateExit() {
      if(take(keyOk)) {
         running = false;
      } else if(take(keyBack)) {
         done = true;
      }
   }

   public static final void drawExit(Graphics g) {
      drawScreen(g, "确定退出游戏吗？", "确定", "取消");
   }

   /** Up and down choose between buying and leaving; OK confirms, back leaves. */
   public static final void updatePurchase() {
      // There are only two choices, so up and down both toggle between 0 and 1.
      if(take(keyUp) || take(keyDown)) {
         selection = 1 - selection;
      }

      if(take(keyOk)) {
         if(selection == 0) {
            // Only the buy choice calls Billing. OK on the leave choice closes the screen without
            // paying.
            purchased = Billing.pay("full game");
         }

         done = true;
      } else if(take(keyBack)) {
         done = true;
      }

      // The choice is reset to buying for the next time the screen opens.
      if(done) {
         selection = 0;
      }
   }

   public static final void drawPurchase(Graphics g) {
      drawScreen(g, "试玩结束，是否购买完整版？", "确定", "返回");
      g.setColor(selection == 0 ? 65292 : 16777215);
      g.drawString("购买", 120, 190, 17);
      g.setColor(selection == 1 ? 65292 : 16777215);
      g.drawString("不购买", 120, 190 + Fonts.lineHeight + 5, 17);
   }

   /** Running turns false when the phone must close the MIDlet to open the address. */
   public static final void openMoreGames() {
      if(moreGamesUrl == null) {
         return;
      }

      try {
         // In MIDP, true means the MIDlet must exit before the request is served. A failure is
         // only printed, and the game goes on.
         if(midlet.platformRequest(moreGamesUrl)) {
            running = false;
         }
      } catch (Exception e) {
         System.out.println("openMoreGames: " + e);
      }
   }
}
