/*
 * Runs the whole game as one full-screen canvas driven by a screen-number state machine. A
 * background thread ticks input and repaints every 50 ms, and paint hands each frame to
 * dispatchScreen, which updates and then draws whichever screen screenId names: splash, title,
 * loading, play, dialog, options, quests, camera pans, animations, death and purchase. setScreen
 * is the transition point: it runs the teardown for the screen being left and the setup for the
 * one entered. Actors live in a fixed pool of 80 slots, chained through index arrays into an
 * active list and a free list, and each frame their map rectangles are tested against the camera
 * view through a sector bitmask to activate or drop them. A map change passes through setMapId,
 * the loading screen and a preload thread running loadNextPhase, then applyPendingScreen rebuilds
 * the world, and per-map actor state is kept in a Hashtable keyed by packed integers.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static, so other classes drive the game through these fields and methods,
 * while the canvas instance supplies paint, the key callbacks and the frame loop.
 */
public final class Game extends FullCanvas implements Runnable {
   /**
    * The player always sits in actor slot 0; initActors creates it once and reuses the same object
    * on every later world reset.
    */
   public static PlayerActor player;
   /**
    * Number that dispatchScreen switches on. Changing it through setScreen runs the teardown and
    * setup hooks, while checkTimeEvent and the purchase screen assign it directly and skip them.
    */
   public static int screenId;
   /**
    * Screen left by the most recent setScreen call; help, about, sound, shop and event screens
    * return to it, so the value only holds until the next transition.
    */
   public static int prevScreenId;
   /**
    * Refreshed at the start of every unpaused paint, so code reached from update logic, such as
    * initDialog measuring the font height, sees the Graphics of the current frame.
    */
   public static Graphics currentGraphics;
   public static DirectGraphics directGraphics;
   public static boolean ready;
   public static Renderer gameRenderer;
   public static EntityTypes gameData;
   public static TileMap sceneManager;
   public static Engine engine;
   /**
    * Wrapped lines shared by whichever screen shows text: loading tip, help or about page, intro
    * story, popup. Each of these replaces the array, so only one can own it at a time.
    */
   public static String[] textLines;
   /**
    * Multipurpose counter: scroll position on the title, story and download pages, and the
    * remaining play time in milliseconds while showPlayTime is set, where drawMainWorld subtracts
    * 50 per frame.
    */
   public static int textScroll;
   public static boolean showPlayTime;
   public static boolean timeFrozen;
   private static Image titleImage;
   public static Image charImage;
   public static Image cloudImage;
   /**
    * Set to 1 on the frame the title selection moves; updateTitle ignores input while it is 1 and
    * drawMenuSelect skips the highlight for that frame and resets it to 0.
    */
   private static int menuAnimTick;
   private static boolean hasSave;
   /**
    * Title entries in menu order; nextOption skips null entries, and slot 2 only gets a label when
    * Engine.mode is not 0.
    */
   public static String[] menuItems;
   /**
    * updateShopMenu only acts on entries 0 and 1; the others can be selected but do nothing on
    * confirm.
    */
   public static final String[] shopItems;
   public static int menuIndex;
   private static boolean showBackDialog;
   private static String noSaveText;
   public static boolean showingStory;
   /**
    * Length of the intro story in scroll units: wrapped line count times line height plus 300, set
    * by startStory and never below 300 once set.
    */
   private static int storyHeight;
   /**
    * Advanced by loadNextPhase on the preload thread until it reaches 100, while the paint thread
    * reads it in updateLoading to decide when loading is over.
    */
   private static int loadStep;
   /**
    * Displayed percentage, raised by one per frame up to 100 no matter how far loadStep is, so a
    * load always shows for at least 100 frames.
    */
   private static int loadProgress;
   /**
    * Pan speed for screen 17 in 8.8 fixed point; 1280 is 5 pixels per frame.
    */
   public static int cameraSpeed;
   public static int camDeltaX;
   public static int camDeltaY;
   public static int targetX;
   public static int targetY;
   /**
    * camX, camY, targetX and targetY are screen-centre positions in 8.8 fixed point; camDeltaX and
    * camDeltaY are the per-frame step and camSteps the frames left.
    */
   public static int camX;
   public static int camY;
   public static int camSteps;
   /**
    * Selects what applyPendingScreen does once loading finishes: 0 starts a new game, 1 continues
    * from the save, 2 completes an enterMap transition.
    */
   public static byte pendingScreen;
   public static boolean quitting;
   /**
    * Hint texts for the loading screen; enterLoading picks one at random and wraps it to 180
    * pixels.
    */
   private static final String[] tips;
   private static int tipIndex;
   private static Image loadingImage;
   public static String noticeText;
   /**
    * pageCount is recomputed in drawTextList from the line count at nine lines per page; pageIndex
    * is the page shown.
    */
   private static int pageCount;
   public static int pageIndex;
   private static int menuX;
   private static int menuY;
   private static Image dieImage;
   public static Image needSoundImage;
   public static Image hhImage;
   private static Image tishiImage;
   public static Image roleImage;
   /**
    * Cycles 0 to 3; drawHpFlash uses one border colour while it is above 1 and the other
    * otherwise, giving a four-frame blink.
    */
   private static int flashCounter;
   /**
    * Dialog parameters set by the caller before setScreen(15): dialogMode picks the box layout and
    * behaviour, dialogFace the actor that sign type 1 animates, dialogPos the portrait side,
    * dialogSpeaker the portrait argument and dialogLine the row of the MapData dialog tables.
    */
   public static short dialogMode;
   public static short dialogFace;
   public static short dialogPos;
   public static short dialogSpeaker;
   public static short dialogLine;
   public static Entity dialogActor;
   private static String dialogText;
   private static short[] dialogSigns;
   private static int dialogColor;
   /**
    * Colour in effect at the last drawn character, so the next page of a dialog resumes in
    * whatever colour a style sign set.
    */
   private static int savedColor;
   /**
    * dialogStart and dialogEnd bound the characters of the current page; drawing pulls dialogEnd
    * back when the box fills, and a confirm press moves dialogStart up to it for the next page.
    */
   private static int dialogStart;
   private static int dialogEnd;
   /**
    * Rectangles here are {unused, x, y, width, height}; drawing code reads only indexes 1 to 4.
    */
   private static int[] dialogRect;
   private static int[] optionRect;
   private static int autoAdvanceTick;
   public static int menuPos;
   /**
    * optionSel is the selected entry, optionFirst the number of visible rows, optionLast the total
    * count and optionScroll the first visible entry.
    */
   private static int optionSel;
   private static String[] optionTexts;
   private static String optionTitle;
   public static byte optionGroup;
   private static short[] optionSigns;
   private static byte optionFirst;
   private static byte optionLast;
   private static byte optionScroll;
   /**
    * Portrait shown beside a dialog, created lazily by showPortrait and released by
    * releaseDialogBox.
    */
   public static Marker marker;
   public static boolean hintShown;
   /**
    * While set, both key callbacks ignore the device and leave Input untouched.
    */
   public static boolean inputLocked;
   /**
    * Ending condition of the run loop; once false the loop exits and the MIDlet is destroyed.
    */
   public static boolean running;
   /**
    * animIds lists the animations the new map needs (filled at load step 25, loaded at step 59);
    * releasedAnimIds those dropped for the previous map at step 1.
    */
   private static int[] animIds;
   private static int[] releasedAnimIds;
   public static int prevMapId;
   public static int mapId;
   /**
    * drawHud draws nothing while mapId is below this; -1 lets every map show the HUD.
    */
   public static int minMapId;
   /**
    * nextActor and prevActor chain slot indexes into either the active list from activeHead or the
    * free list from freeHead, with -1 ending a list. drawNext is a third chain rebuilt each frame
    * in draw order.
    */
   public static int[] nextActor;
   public static int[] prevActor;
   public static int activeHead;
   public static int freeHead;
   public static int[] drawNext;
   /**
    * Shared traversal cursor: update and draw loops store the next index here before touching the
    * current actor, so the current actor may leave the active list during its own update.
    */
   public static int drawCursor;
   /**
    * Actor id to pool slot, -1 while the actor is inactive; allocated outside this class and
    * dropped by freeActorsMap.
    */
   public static short[] actorIndexById;
   /**
    * Sector bitmask of each actor's rectangle, precomputed by resetWorld so visibility tests start
    * with a cheap AND against the view's mask.
    */
   public static long[] actorMasks;
   public static Entity[] actors;
   /**
    * Class used by initActorOfClass when an actor is created with a negative id; reset to -1 after
    * each such creation.
    */
   public static int lastClassId;
   public static boolean showInfo;
   /**
    * Indexed by mapId and trimmed before the HUD draws it at the top right.
    */
   public static String[] mapNames;
   /**
    * Passed to sceneManager.update and cleared afterwards; resetWorld sets it so the first frame
    * of a map redraws fully.
    */
   public static boolean needRedraw;
   /**
    * curEvent is the running event or -1. eventStep counts its steps, with -1 meaning its actors
    * are not bound yet; eventTime grows by 3 per normal step; eventHost is the actor whose
    * attribute 16399 steers the camera.
    */
   public static int curEvent;
   public static int eventStep;
   public static int eventTime;
   public static int eventActorId;
   public static Entity eventHost;
   /**
    * Destination stored by enterMap and consumed by applyPendingScreen case 2 after the new map
    * loads.
    */
   private static int transX;
   private static int transY;
   private static int transDirection;
   private static boolean transRunScript;
   /**
    * Per-map actor snapshots: keys are decimal strings of packKey results, values the short arrays
    * built by saveActorData.
    */
   public static Hashtable savedActors;
   public static Image[] hudIcons;
   private static Image smallNumImage;
   private static Image goldNumImage;
   private static Image goldImage;
   private static Image arrowImage;
   public static boolean paused;
   public static Image pauseImage;
   public static int questIndex;
   public static Quest curQuest;
   public static int questTop;
   public static int questRow;
   public static boolean acceptingQuest;
   public static int yesNoSel;
   public static boolean questAccepted;
   public static boolean questCompleted;
   public static boolean showingAcceptText;
   public static boolean showingCompleteText;
   public static boolean showingReward;
   /**
    * Same {unused, x, y, width, height} layout as dialogRect; smallRect is the reward and text
    * popup, questRect the detail box, questListRect the three-row list.
    */
   public static int[] smallRect;
   public static int[] questRect;
   public static int[] questListRect;
   public static int questScroll;
   public static String acceptPrompt;
   private static Font dlgFont;
   /**
    * Popup state: popupType 1 hides itself after a timeout, type 2 blocks the screen until a key;
    * popupRect is {x, y, width, height}, unlike the five-element rectangles.
    */
   private static boolean popupShown;
   private static String popupText;
   private static byte popupType;
   private static byte popupTime;
   private static short[] popupRect;
   private static boolean showingDownloads;
   private static int gameSel;
   private static boolean confirmDelete;
   private static String deleteText;
   private static Image storyImage1;
   private static Image storyImage2;
   public static Image storyImage;
   private static String storyText;
   /**
    * Story picture fade: phase 1 lowers flashAlpha from 255 towards 0, phase 2 raises it back to
    * 255, in steps of 5 per frame.
    */
   private static byte flashPhase;
   private static short flashAlpha;

   static {
      ready = false;
      gameRenderer = Renderer.getInstance();
      gameData = EntityTypes.getInstance();
      textScroll = 0;
      showPlayTime = false;
      timeFrozen = false;
      charImage = null;
      cloudImage = null;
      menuAnimTick = 0;
      hasSave = false;
      // Index 2 starts null so nextOption skips it until loadTitle fills it.
      menuItems = new String[]{"开始游戏", "继续游戏", null, "设置", "帮助", "关于", "退出"};
      shopItems = new String[]{"继续游戏", "随身商店", "购买金币", "双倍经验"};
      noSaveText = "没 有 存 档。";
      showingStory = false;
      storyHeight = 0;
      cameraSpeed = 1280;
      quitting = false;
      tips = new String[]{"\u5728\u8df3\u8dc3\u8fc7\u7a0b\u4e2d\u518d\u6309\u4e00\u6b21\u8df3\u8dc3\u952e\u4e3a\u4e8c\u6bb5\u8df3\u3002",
            "\u6b66\u5668,\u9632\u5177\uff0c\u9970\u54c1\u53ef\u4ee5\u901a\u8fc7\u6253\u9020\u754c\u9762\u5229\u7528\u76f8\u5e94\u7684\u5b9d\u77f3\u63d0\u9ad8\u7269\u54c1\u7b49\u7ea7\uff0c\u8bb0\u4f4f\u53ea\u6709\u7a7f\u5728\u8eab\u4e0a\u7684\u88c5\u5907\uff0c\u624d\u53ef\u4ee5\u6253\u9020\u3002",
            "\u66b4\u51fb\u53ef\u4ee5\u4ea7\u751f\u5f88\u9ad8\u7684\u653b\u51fb\u3002",
            "\u5b9d\u77f3\u6253\u9020\u6709\u4e00\u5b9a\u5f97\u6210\u529f\u7387\uff0c\u6210\u529f\u7684\u8bdd\u6bcf\u5347\u4e00\u7ea7\u4f1a\u6709\u975e\u5e38\u53ef\u89c2\u7684\u5c5e\u6027\u52a0\u6210\u3002",
            "\u5feb\u6377\u952e\u4f7f\u7528\u7684\u7269\u54c1\u662f\u7269\u54c1\u680f\u53ea\u52a0\u751f\u547d\u6216\u6cd5\u529b\u7684\u7269\u54c1\u3002",
            "\u63d0\u9ad8\u4f60\u7684\u6280\u80fd\u7b49\u7ea7\u624d\u80fd\u83b7\u5f97\u66f4\u9ad8\u7684\u6280\u80fd\u6740\u4f24\u529b\u3002",
            "\u6b66\u5668,\u9632\u5177\uff0c\u9970\u54c1\u53ef\u4ee5\u901a\u8fc7\u6253\u9020\u754c\u9762\u5229\u7528\u76f8\u5e94\u7684\u5b9d\u77f3\u63d0\u9ad8\u7269\u54c1\u7b49\u7ea7\uff0c\u8bb0\u4f4f\u53ea\u6709\u7a7f\u5728\u8eab\u4e0a\u7684\u88c5\u5907\uff0c\u624d\u53ef\u4ee5\u6253\u9020\u3002",
            "\u63d0\u9ad8\u4f60\u7684\u6280\u80fd\u7b49\u7ea7\u624d\u80fd\u83b7\u5f97\u66f4\u9ad8\u7684\u6280\u80fd\u6740\u4f24\u529b\u3002",
            "\u63090\u952e\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u5173\u5361\u5927\u5730\u56fe\u3002",
            "\u66b4\u51fb\u53ef\u4ee5\u4ea7\u751f\u5f88\u9ad8\u7684\u653b\u51fb\u3002"};
      tipIndex = -1;
      noticeText = null;
      pageIndex = 0;
      tishiImage = null;
      roleImage = null;
      flashCounter = 0;
      hintShown = false;
      running = true;
      prevMapId = -1;
      mapId = 0;
      minMapId = -1;
      // The pool size 80 must match the literals 80 and 79 in linkActorList.
      actors = new Entity[80];
      nextActor = new int[80];
      prevActor = new int[80];
      drawNext = new int[80];
      TileMap.reset();
      lastClassId = -1;
      showInfo = false;
      mapNames = new String[]{"逃 亡 之 夜", "逃 亡 之 夜", "血 母 之 巢", "", "血 母 之 巢", "遗 迹 之 城", "血 月 死 城", "血 月 死 城", "死 城 深 处", "风 沙 之 谷", "风 沙 之 谷", "风 沙 之 谷", "风 沙 之 谷", "夜 梦 长 廊", "夜 梦 长 廊", "夜 梦 长 廊", "夜 梦 长 廊", "夜 梦 终 端", "圣 黎 斯 安 街", "圣 黎 斯 安 街", "圣 黎 斯 安 街", "街 道 深 处", "血 母 之 巢", "血 母 之 巢", "血 母 之 巢", "血 母 之 巢", "血 母 之 巢", "", "", ""};
      needRedraw = true;
      savedActors = new Hashtable();
      smallNumImage = null;
      goldNumImage = null;
      goldImage = null;
      arrowImage = null;
      paused = false;
      pauseImage = null;
      smallRect = new int[]{0, 45, 125, 150, 70};
      questRect = new int[]{0, 4, 236, 232, 80};
      // The list box is twelve characters wide and centred: with charWidth 12 it spans 144 pixels
      // from x 48. Its height is three lines plus 8 but at least 64, centred on y 160.
      questListRect = new int[]{0, (240 - 12 * Fonts.charWidth) / 2, 160 - Math.max(Fonts.lineHeight * 3 + 8, 64) / 2, 240 - (240 - 12 * Fonts.charWidth),
            Math.max(Fonts.lineHeight * 3 + 8, 64)};
      acceptPrompt = "接受此任务吗？";
      popupShown = false;
      popupText = null;
      popupType = -1;
      popupTime = 0;
      popupRect = new short[4];
      showingDownloads = false;
      gameSel = 0;
      deleteText = "新游戏将删除存档!";
      storyImage1 = null;
      storyImage2 = null;
      storyImage = null;
      storyText = "魔天使族，这是一个由四十九位女天使掌握着强大魔法的家族。在数百年的历史中一直维护着家族的和平。直到一天首领努斯卡去世各路邪恶势力逐渐浮出....魔天使族最大的敌人“血母”已经蓄谋已久。在掌握了禁闭魔法之后大肆侵略了魔天使族的领域，以报复自己的千年仇恨。“瑞贝卡”唯一幸存的天使，为了逃避血母追杀来到了人间...";
      flashPhase = 0;
      flashAlpha = 255;
   }

   /**
    * Builds the data tables, the engine and the input setup before starting the frame thread,
    * because the first paint already dispatches screen 0 and calls the engine's splash methods.
    * Sound stays off until the sound prompt or the engine decides it.
    */
   public Game() {
      gameData.loadCommon();
      // Entering screen 0 runs no setup hook; screen 0 is only the splash handled by Engine.
      setScreen(0);
      MapData.init();
      gameData.loadActorTables();
      gameData.loadTextStyles();
      new Offsets();
      ActorPool.init();
      Settings.soundOn = false;
      TextData.init();
      engine = new Engine(240, 320, true);
      Engine.setKeys(1, 2, 6, 7);
      engine.setup(true, false, true, CMIDlet.instance);
      // The frame thread is started last, in the next statement, once every table it may touch is
      // ready.
      Engine.start();
      (new Thread(this)).start();
   }

   /**
    * The only regular screen transition: it runs the teardown for the screen being left, records
    * the new id, runs its setup and marks the tile map dirty. prevScreenId is overwritten on every
    * call, so a screen that later calls setScreen(prevScreenId) goes back only one step. Setups
    * may themselves read state prepared by the caller, for example optionGroup before screen 18 or
    * the dialog fields before screen 15.
    */
   public static final void setScreen(int screen) {
      prevScreenId = screenId;
      switch(prevScreenId) {
      case 0:
         clearTitle();
         break;
      case 2:
         // Moving from the title to screen 24 keeps the title images loaded.
         if(screen != 24) {
            resetTitle();
         }
         break;
      case 3:
         exitLoading();
         break;
      case 7:
         hideShopMenu();
         break;
      case 10:
         clearTextLines();
         break;
      case 14:
         releaseQuestBox();
         break;
      case 15:
         releaseDialogBox();
         break;
      case 16:
         leaveScript();
         break;
      case 18:
         releaseDialog();
         break;
      case 24:
         releaseMapFrames();
         // leaving screen 24 also unloads the animation player
      case 20:
         unloadAnim();
         break;
      default:
         break;
      }

      // The new id is stored before the setup runs, so setup code that checks screenId already
      // sees the new screen.
      screenId = screen;
      switch(screenId) {
      case 2:
         loadTitle();
         break;
      case 3:
         enterLoading();
         break;
      case 4:
         enterNotice();
         break;
      case 7:
         initShopMenu();
         break;
      case 8:
         resetEngine();
         break;
      case 9:
         loadHelpText();
         break;
      case 10:
         loadAboutText();
         break;
      case 14:
         initQuestBox();
         break;
      case 15:
         initDialogBox();
         break;
      case 17:
         computeCameraTarget();
         break;
      case 18:
         initDialog();
         break;
      case 20:
         beginAnim();
         break;
      case 21:
      case 24:
         initYesNo();
         break;
      default:
         break;
      }

      TileMap.dirty = true;
   }

   private static void clearTitle() {
      titleImage = null;
   }

   /**
    * Clears leftover text state, loads the title and story images and preselects entry 1 when a
    * save exists, otherwise entry 0.
    */
   private static void loadTitle() {
      hasSave = SaveData.exists();
      textScroll = 0;
      timeFrozen = false;
      showPlayTime = false;
      textLines = null;
      storyImage1 = MathUtil.loadImage("s_1");
      storyImage2 = MathUtil.loadImage("s_2");
      storyImage = MathUtil.loadImage("s_s");
      cloudImage = MathUtil.loadImage("yun");
      charImage = MathUtil.loadImage("MMchar");
      menuIndex = hasSave?1:0;
      titleImage = MathUtil.loadImage("fengmian");
      // menuItems is static, so once the label is set it stays for the rest of the session.
      if(Engine.mode != 0) {
         menuItems[2] = "更多游戏";
      }

   }

   private static void resetTitle() {
      textScroll = 0;
      titleImage = null;
      charImage = null;
   }

   /**
    * Input goes to the first active layer in this order: story, no-save notice, delete
    * confirmation, menu. The download page takes no input here, and the frame after a selection
    * move is skipped through menuAnimTick.
    */
   private static void updateTitle() {
      if(menuAnimTick != 1) {
         if(showingStory) {
            ++textScroll;
            updateStory();
         } else if(showBackDialog) {
            if(Input.isPressed(8192)) {
               showBackDialog = false;
            }
         } else if(confirmDelete) {
            updateDeleteConfirm();
         } else if(!showingDownloads) {
            // A frame that moves the selection does not also act on a confirm press.
            if(menuIndex != nextOption(menuItems, menuIndex)) {
               menuIndex = nextOption(menuItems, menuIndex);
               menuAnimTick = 1;
            } else {
               ++textScroll;
               onMenuKey(menuIndex);
            }

         }
      }
   }

   /**
    * Draws the story once it has a length, otherwise the cover with clouds, the highlighted entry,
    * title effects and any modal dialog on top.
    */
   private static void drawTitle(Graphics g) {
      clearScreen(g, 0);
      if(showingStory && storyHeight != 0) {
         clearScreen(g, 0);
         drawStory(g);
      } else if(showingDownloads) {
         g.drawImage(titleImage, 120, 160, 3);
         drawDownloadPage(g);
      } else {
         g.drawImage(titleImage, 120, 160, 3);
         // Anchor 10 puts the cloud's right edge at 75 minus textScroll % 6, and the mirrored copy
         // (transform 2) puts its left edge at 165 plus the same amount. They drift apart by up to
         // 5 pixels, then snap back every six frames.
         g.drawImage(cloudImage, 75 - textScroll % 6, 282, 10);
         g.drawRegion(cloudImage, 0, 0, cloudImage.getWidth(), cloudImage.getHeight(), 2, 165 + textScroll % 6, 282, 6);
         drawMenuSelect(g);
         Ui.drawTitleEffects(g);
         if(showBackDialog) {
            MathUtil.drawDialog(g, noSaveText, null, "返回", 13686171, 0);
         } else if(confirmDelete) {
            MathUtil.drawDialog(g, deleteText, "确定", "取消", 13686171, 0);
         }

      }
   }

   /**
    * Moves the index forward for key mask 10 or backward for mask 5, wrapping around and skipping
    * null entries. For example, with seven entries and entry 2 null, forward from 1 lands on 3 and
    * backward from 3 lands on 1. At least one entry must be non-null, or the skip loop never ends.
    */
   public static final int nextOption(String[] options, int index) {
      if(Input.isPressed(10)) {
         ++index;
         index %= options.length;

         while(options[index] == null) {
            ++index;
            index %= options.length;
         }
      } else if(Input.isPressed(5)) {
         --index;
         // Adding the length before the modulo keeps the result non-negative: from 0 it gives (-1
         // + 7) % 7 = 6.
         index = (index + options.length) % options.length;

         while(options[index] == null) {
            --index;
            index %= options.length;
         }
      }

      return index;
   }

   /**
    * Acts on the entry only when key mask 20480 is down. Each case either sets a title sub-state
    * (download page, delete confirmation, no-save notice), starts loading, or switches screen.
    */
   public static final void onMenuKey(int item) {
      if(Input.isPressed(20480)) {
         switch(item) {
         case -8:
            textScroll = 0;
            showingDownloads = true;
            break;
         case 0:
            // When TextData.checkStart fails, the press is dropped and the menu stays as it was.
            if(!TextData.checkStart()) {
               return;
            }

            // An existing save must first be confirmed for deletion; updateDeleteConfirm starts
            // the story afterwards.
            if(hasSave) {
               confirmDelete = true;
               return;
            }

            startStory();
            break;
         case 1:
            // The second record store is read only if the first one loaded, and pendingScreen 1
            // makes applyPendingScreen place the player from SaveData.saved.
            if(SaveData.load("CL_GAME_TL", 1)) {
               SaveData.load("CL_GAME_RL", 1);
            } else {
               showBackDialog = true;
               return;
            }

            pendingScreen = 1;
            setMapId(mapId);
            break;
         case 2:
            Engine.openMoreGames();
            // Copies Engine.running, so the frame loop can end if the engine stops the application
            // here.
            running = Engine.running;
            break;
         case 3:
            setScreen(21);
            break;
         case 4:
            setScreen(9);
            break;
         case 5:
            setScreen(10);
            break;
         case 6:
            setScreen(8);
            break;
         default:
            break;
         }
      }

   }

   private static void resetEngine() {
      Engine.handleKey(0);
   }

   /**
    * Left label is anchored top-left at x 0 and the right label top-right at x 240, both one line
    * height above the bottom edge; a null label is skipped.
    */
   public static final void drawSoftKeys(Graphics g, String left, String right, int color, int outline) {
      g.setClip(0, 0, 240, 320);
      if(left != null) {
         MathUtil.drawOutlinedString(g, left, 0, 320 - Fonts.lineHeight, 20, color, outline);
      }

      if(right != null) {
         MathUtil.drawOutlinedString(g, right, 240, 320 - Fonts.lineHeight, 24, color, outline);
      }

   }

   /**
    * Calls runLoadStep until loadStep reaches 100. Only steps 1, 15, 25, 59 and 80 do work; the
    * rest just count. While paused it loops without advancing. An exception ends the thread with
    * loadStep below 100, and updateLoading then keeps waiting.
    */
   private static void startPreloadThread() {
      (new Thread() {
         public final void run() {
            try {
               while(Game.getLoadStep() < 100) {
                  if(!Game.paused) {
                     Game.runLoadStep();
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      }).start();
   }

   /**
    * Turns the camera's top-left into its screen centre in 8.8 fixed point and splits cameraSpeed
    * into x and y steps along the angle to targetX, targetY. The addition binds tighter than the
    * shift, so (Camera.x + 120) is shifted as a whole.
    */
   private static void computeCameraTarget() {
      camX = Camera.x + 120 << 8;
      camY = Camera.y + 160 << 8;
      int angle = MathUtil.angle(targetX - camX, targetY - camY);
      camDeltaX = MathUtil.polarX(cameraSpeed, angle);
      camDeltaY = MathUtil.polarY(cameraSpeed, angle);
      // A non-positive speed is put back to 1280 before the step count below uses it as a divisor.
      if(cameraSpeed <= 0) {
         cameraSpeed = 1280;
      }

      // camSteps is the distance in pixels divided by the per-frame step. Example: with cameraSpeed
      // 1280 the step is 5 px, so 100 px takes 20 frames.
      camSteps = MathUtil.distance(Math.abs(camX - targetX) >> 8, Math.abs(camY - targetY) >> 8) / (cameraSpeed >> 8);
   }

   /**
    * One frame of the pan on screen 17. Once camSteps reaches 0 it hands control to the script
    * screen 16. Otherwise it advances the centre and runs updateCameraFrame, which on screen 17
    * updates the camera without follow.
    */
   private void stepCamera() {
      if(camSteps == 0) {
         setScreen(16);
      } else {
         --camSteps;
         camX += camDeltaX;
         camY += camDeltaY;
         Camera.setPosition(camX >> 8, camY >> 8);
         updateCameraFrame();
      }
   }

   private void renderWorld(Graphics g) {
      drawMainWorld(g);
   }

   /**
    * Rebuilds the actor pool for the current map: fresh entity objects, every slot on the free
    * list, an empty id-to-slot table, and a sector mask for every actor rectangle. Then it
    * activates the player, focuses the camera, refreshes the tile map and runs one visibility
    * pass. TileMap.layer and the actor tables must already be loaded, since computeSectorMask
    * reads the layer size.
    */
   public static final void resetWorld() {
      initActors();
      linkActorList();

      // Sector masks are computed from each actor's stored rectangle once here, not every frame.
      for(int i = 0; i < EntityTypes.actorCount; ++i) {
         actorIndexById[i] = -1;
         readActorRect(i, Entity.tmpRect);
         actorMasks[i] = computeSectorMask(Entity.tmpRect);
      }

      Entity.sequence = 0;
      Camera.locked = false;
      Ui.reset();
      // After linkActorList freeHead is 0, so actor id 0 takes slot 0, where initActors placed the
      // player.
      createActor(0, true);
      player.init();
      MapData.active = false;
      player.focusCamera();
      Camera.update(false);
      MapData.pendingActions = 0;
      MapData.pendingMoves = 0;
      needRedraw = true;
      Ui.offsetX = 0;
      Ui.offsetY = 0;
      Input.clear();
      sceneManager.update(Camera.x, Camera.y, needRedraw);
      System.gc();
      AnimPlayer.player = player;
      updateActorsVisible();
   }

   /**
    * Called by updateLoading once loading completes; finishes whatever setMapId was started for
    * according to pendingScreen, then clears input, settles the camera and resets the tile map
    * view.
    */
   public static final void applyPendingScreen() {
      switch(pendingScreen) {
      case 0:
         // For a new game the play screen is entered before the world is built, so exitLoading has
         // already run when resetWorld starts.
         setScreen(4);
         resetWorld();
         player.newGame();
         break;
      case 1:
         resetWorld();
         player.load(SaveData.saved);
         player.posX = SaveData.saved.x;
         player.posY = SaveData.saved.y;
         player.focusCamera();
         Camera.update(false);
         // Saved actor snapshots for this map are applied after the player is placed, so they
         // affect only the other actors.
         restoreSave(mapId);
         setScreen(4);
         break;
      case 2:
         resetWorld();
         // Uses the target position, direction and script flag stored by enterMap.
         player.setPosition(transX, transY);
         player.setDirection(player.directionOf(transDirection));
         player.setState(0, -1, true);
         updateActorsVisible();
         restoreSave(mapId);
         player.focusCamera();
         Camera.update(false);
         if(transRunScript) {
            setScreen(16);
         } else {
            setScreen(4);
         }
         break;
      default:
         break;
      }

      // Map variables of type 2 are zeroed on every map entry, whatever pendingScreen was.
      for(int i = 0; i < MapData.variables.length; ++i) {
         if(MapData.variableTypes[i] == 2) {
            MapData.variables[i] = 0;
         }
      }

      Input.clear();
      Camera.update(false);
      sceneManager.resetView();
   }

   /**
    * Preselects the entry matching the current setting: 0 when sound is on, 1 when it is off.
    */
   private static void initYesNo() {
      if(Settings.soundOn) {
         menuIndex = 0;
      } else {
         menuIndex = 1;
      }

   }

   /**
    * Entering the loading screen stops music, picks and wraps a random tip, loads the loading
    * graphics once and resets both counters before the preload thread starts, so the thread never
    * sees stale counters.
    */
   private static void enterLoading() {
      if(Settings.soundOn) {
         Music.stop();
      }

      tipIndex = MathUtil.random(0, tips.length - 1);
      textLines = null;
      textLines = MathUtil.wrapText(tips[tipIndex], Fonts.regular, 180);
      if(smallNumImage == null) {
         smallNumImage = MathUtil.loadImage("smallnum");
      }

      loadStep = 0;
      loadProgress = 0;
      if(loadingImage == null) {
         loadingImage = MathUtil.loadImage("loading_1");
      }

      startPreloadThread();
   }

   /**
    * Leaving the loading screen restarts music when sound is on and drops the tip lines and
    * loading image.
    */
   private static void exitLoading() {
      if(Settings.soundOn) {
         Music.play(0);
      }

      textLines = null;
      loadingImage = null;
      Ui.clearEffects();
   }

   /**
    * Advances the shown percentage by one per frame and applies the pending screen only when the
    * bar and the preload thread have both reached 100. If the preload finishes by frame 30, the
    * screen still lasts 100 frames, about 5 seconds at 50 ms per frame.
    */
   private static void updateLoading() {
      ++loadProgress;
      loadProgress = Math.min(100, loadProgress);
      if(loadProgress >= 100 && loadStep >= 100) {
         loadProgress = 0;
         applyPendingScreen();
      }

   }

   private static void drawLoadingBar(Graphics g) {
      clearScreen(g, 0);
      g.drawImage(loadingImage, 120, 305, 33);
      MathUtil.drawNumber(g, smallNumImage, loadProgress + "", 120, 272, 33, 16);
      // The bar is 184 pixels wide from x 28; the rectangle covers the part not yet reached. At
      // 50% filled is 92, so pixels 120 to 211 stay covered.
      int filled = loadProgress * 184 / 100;
      g.fillRect(28 + filled, 290, 184 - filled, 10);
      g.setColor(10180602);
      g.drawString("游戏提示", 120, 60, 33);
      MathUtil.drawLines(textLines, 120, 60 + Fonts.lineHeight + 10, 4252415, -1, 33);
   }

   private static void drawLoading(Graphics g) {
      drawLoadingBar(g);
   }

   /**
    * Only the first help text is used, wrapped to 220 pixels; page 0 is shown first.
    */
   public static final void loadHelpText() {
      pageIndex = 0;
      textLines = null;
      textLines = MathUtil.wrapText(TextData.helpTexts[0], Fonts.regular, 220);
   }

   /**
    * Key mask 8192 returns to the previous screen, masks 8 and 4 turn pages forward and back
    * within pageCount.
    */
   public static final void updateHelpPage() {
      if(Input.isPressed(8192)) {
         setScreen(prevScreenId);
      } else if(Input.isPressed(8)) {
         if(pageIndex < pageCount - 1) {
            ++pageIndex;
         }
      } else if(Input.isPressed(4) && pageIndex > 0) {
         --pageIndex;
      }

   }

   public static final void drawHelpPage(Graphics g) {
      clearScreen(g, 0);
      drawTextList(g);
      drawSoftKeys(g, noticeText, Fonts.softKeys[1], 16764672, 0);
   }

   private static void drawTextList(Graphics g) {
      // Ceiling division at nine lines per page: 20 lines give 19 / 9 + 1 = 3 pages, and an empty
      // array still counts as one page because integer division truncates -1 / 9 to 0.
      pageCount = (textLines.length - 1) / 9 + 1;
      if(pageIndex >= pageCount || pageIndex < 0) {
         // An out-of-range page index is wrapped back into range, for example after pageCount
         // shrinks for a shorter text.
         pageIndex = (pageIndex + pageCount) % pageCount;
      }

      int first = pageIndex * 9;

      for(int i = 0; i < 9 && first + i < textLines.length; ++i) {
         MathUtil.drawOutlinedString(g, textLines[first + i], 120, 60 + (Fonts.lineHeight + 3) * i, 33, 16764672, -1);
      }

      if(pageIndex != 0) {
         MathUtil.drawOutlinedString(g, "<<", 105, 295, 17, 16764672, -1);
      }

      if(pageIndex != pageCount - 1) {
         MathUtil.drawOutlinedString(g, ">>", 135, 295, 17, 16764672, -1);
      }

   }

   public static final void loadAboutText() {
      pageIndex = 0;
      textLines = null;
      textLines = MathUtil.wrapText(TextData.aboutTexts[0], Fonts.regular, 220);
   }

   public static final void clearTextLines() {
      textLines = null;
   }

   /**
    * Same paging as the help page, but the paging keys are still read on the frame that returns to
    * the previous screen.
    */
   public static final void updateAboutPage() {
      if(Input.isPressed(8192)) {
         setScreen(prevScreenId);
      }

      if(Input.isPressed(8)) {
         if(pageIndex < pageCount - 1) {
            ++pageIndex;
         }
      } else if(Input.isPressed(4) && pageIndex > 0) {
         --pageIndex;
      }

   }

   public static final void drawAboutPage(Graphics g) {
      clearScreen(g, 0);
      drawTextList(g);
      drawSoftKeys(g, "", Fonts.softKeys[1], 16764672, 0);
   }

   /**
    * Centres a window vertically for the shop entries. With line height 16 each row is 21 pixels,
    * so four rows give menuY = (320 - 84 - 20) / 2 = 108 and a window 94 pixels tall.
    */
   public static final void initShopMenu() {
      menuIndex = 0;
      menuX = 60;
      menuY = (320 - shopItems.length * (Fonts.lineHeight + 5) - 20) / 2;
      Ui.mainWindow = Ui.openWindow(menuX, menuY, 120, shopItems.length * (Fonts.lineHeight + 5) + 10, 1, -1879048192, 3);
   }

   public static final void hideShopMenu() {
      Ui.hideWindow(Ui.mainWindow);
   }

   /**
    * Moves the selection with nextOption, and on key mask 20480 runs entry 0 (return) or entry 1
    * (play animation 11 on screen 20); key mask 8192 goes straight to play.
    */
   public static final void updateShopMenu() {
      menuIndex = nextOption(shopItems, menuIndex);
      if(Input.isPressed(20480)) {
         switch(menuIndex) {
         case 0:
            // Returning goes to the previous screen only if it was play (4) or script (16); any
            // other origin goes to play.
            if(prevScreenId != 4 && prevScreenId != 16) {
               setScreen(4);
               break;
            }

            setScreen(prevScreenId);
            break;
         case 1:
            AnimPlayer.setMode((byte)0);
            AnimPlayer.play(11);
            setScreen(20);
            // The frame is reset after setScreen, because setScreen(20) runs beginAnim.
            AnimPlayer.frame = 0;
            Input.clear();
            break;
         default:
            break;
         }
      } else if(Input.isPressed(8192)) {
         setScreen(4);
      }

   }

   public static final void drawShopMenu(Graphics g) {
      drawMainWorld(g);
      g.setClip(0, 0, 240, 320);
      if(Ui.windowsReady) {
         for(int i = 0; i < shopItems.length; ++i) {
            int color;
            if(menuIndex == i) {
               color = 65292;
            } else {
               color = 16764672;
            }

            MathUtil.drawOutlinedString(g, shopItems[i], 120, menuY + 6 + (Fonts.lineHeight + 5) * i, 17, color, 0);
         }

      }
   }

   /**
    * Key mask 8192 leaves the death screen for the title after clearing input.
    */
   private static void updateDieScreen() {
      if(Input.isPressed(8192)) {
         Input.clear();
         setScreen(2);
      }

   }

   /**
    * The death image is loaded on first draw and kept; the prompt is anchored bottom-right (anchor
    * 40) at 238, 318.
    */
   private static void drawDieScreen(Graphics g) {
      clearScreen(g, 0);
      if(dieImage == null) {
         dieImage = MathUtil.loadImage("die");
      }

      g.drawImage(dieImage, 120, 160, 3);
      MathUtil.drawOutlinedString(g, "返回主菜单", 238, 318, 40, 10180602, -1);
   }

   /**
    * Every sound option is drawn in one colour, then the selected one is drawn again over it in
    * the highlight colour.
    */
   private static void drawYesNo(Graphics g) {
      clearScreen(g, 0);

      for(int i = 0; i < SoundMenu.items.length; ++i) {
         MathUtil.drawOutlinedString(g, SoundMenu.items[i], 120, 106 + (Fonts.lineHeight + 5) * i, 17, 16777215, -1);
      }

      MathUtil.drawOutlinedString(g, SoundMenu.items[menuIndex], 120, 106 + (Fonts.lineHeight + 5) * menuIndex, 17, 16764672, -1);
      drawSoftKeys(g, "确定", "取消", 16764672, -1);
   }

   /**
    * Either answer drops the prompt images and goes to the title; mask 20480 turns sound on and
    * starts music, mask 8192 leaves it off.
    */
   private static void updateNeedSound() {
      if(Input.isPressed(20480)) {
         needSoundImage = null;
         hhImage = null;
         Settings.soundOn = true;
         Music.play(0);
         setScreen(2);
      } else if(Input.isPressed(8192)) {
         needSoundImage = null;
         hhImage = null;
         Settings.soundOn = false;
         setScreen(2);
      }

   }

   private static void drawNeedSound(Graphics g) {
      clearScreen(g, 0);
      if(needSoundImage == null) {
         needSoundImage = MathUtil.loadImage("needSound");
         hhImage = MathUtil.loadImage("hh");
      }

      g.drawImage(needSoundImage, 120, 320, 33);
      g.drawImage(hhImage, 120, 160, 3);
   }

   /**
    * Setup for the play screen: clears the level-up flag, prepares the animation images and loads
    * the bottom hint image once.
    */
   private static void enterNotice() {
      PlayerActor.levelUp = false;
      Level.prepare(EntityTypes.animImages);
      if(tishiImage == null) {
         tishiImage = MathUtil.loadImage("tishi");
      }

   }

   private static void updateGameScreen() {
      // Whether an event was running is captured before updateCameraFrame, which may end it, so
      // skipEvent sees the state at the start of the frame.
      boolean inEvent = curEvent >= 0;
      updateCameraFrame();
      // The player counts as dead when dying is set or stats[0] is 0 or less; map resources are
      // then freed and the death screen shown.
      if(!player.dying && player.stats[0] > 0) {
         skipEvent(inEvent);
      } else {
         freeActorsMap(true);
         setScreen(23);
         Input.clear();
      }

   }

   private static void checkTimeEvent() {
      // Sets screenId directly, so no teardown or setup runs, in mode 2 without a purchase on map
      // 2 once the player passes x 186368, which is 728 pixels in 8.8 fixed point. The play update
      // still runs this frame, and dispatchScreen then skips the play draw.
      if(Engine.mode == 2 && !Engine.purchased && mapId == 2 && player.posX > 186368) {
         screenId = 27;
      }

      updateGameScreen();
   }

   private static void drawGameScreen(Graphics g) {
      drawMainWorld(g);
      drawHpFlash(g);
   }

   public static final void drawHpFlash(Graphics g) {
      // The border blinks once hit points fall to a fifth of the maximum or below, for example 40
      // of 200. Counter values 0 and 1 use the second colour, 2 and 3 the first.
      if(player.stats[0] <= player.stats[1] / 5) {
         if(flashCounter > 1) {
            g.setColor(16777215);
         } else {
            g.setColor(16711680);
         }

         ++flashCounter;
         if(flashCounter > 3) {
            flashCounter = 0;
         }

         g.drawRoundRect(0, 0, 239, 319, 2, 2);
      }

   }

   /**
    * Splits milliseconds into hours, minutes and seconds, adding the hour and minute parts only
    * when non-zero. 3725000 ms is 3725 s: 1 hour, leaving 125, then 2 minutes, leaving 5 seconds.
    * Seconds are always appended.
    */
   private static String formatTime(long millis) {
      String text = "";
      long seconds = millis / 1000L;
      if(seconds / 3600L > 0L) {
         text = text + seconds / 3600L + "小时";
         seconds %= 3600L;
      }

      if(seconds / 60L > 0L) {
         text = text + seconds / 60L + "分";
         seconds %= 60L;
      }

      text = text + seconds + "秒";
      return text;
   }

   /**
    * Common world frame used by most in-game screens: tile map, ground effects, sorted actors and
    * HUD, then world effects, particle effects and windows on top.
    */
   public static final void drawMainWorld(Graphics g) {
      clearScreen(g, 0);
      Ui.update();
      drawWorldLayers(g);
      Ui.drawWorldEffects(g);
      Effects.draw(g);
      Ui.drawWindows(g);
      if(showPlayTime) {
         g.setClip(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString(formatTime(textScroll), 235, 10, 24);
         if(!timeFrozen) {
            // The timer is counted down inside this draw routine, 50 ms per frame unless frozen;
            // falling below 0 hides it and switches to the death screen.
            textScroll -= 50;
         }

         if(textScroll < 0) {
            showPlayTime = false;
            setScreen(23);
         }
      }

   }

   private void updateEventScreen() {
      updateActorsVisible();
      stepEvent();
      sceneManager.update(Camera.x, Camera.y, needRedraw);
      needRedraw = false;
   }

   private void drawEventScreen(Graphics g) {
      drawMainWorld(g);
   }

   /**
    * Setup for option screen 18: loads the title, signs and entries for optionGroup and opens two
    * windows, the title box along the bottom and the option box centred vertically. It reads
    * currentGraphics, so it must run inside paint.
    */
   private static void initDialog() {
      optionTitle = EntityTypes.optionTitles[optionGroup];
      optionSigns = EntityTypes.optionSigns[optionGroup];
      optionTexts = EntityTypes.optionTexts[optionGroup];
      dialogStart = 0;
      dialogEnd = optionTitle.length();
      setOptionRange((byte)optionTexts.length, (byte)optionTexts.length);
      Ui.mainWindow = Ui.openWindow(4, 236, 232, 80, 6, Ui.windowColor, 3);
      dialogRect = new int[]{0, 4, 236, 232, 80};
      // With a font height of 16 the box is 72 pixels tall and its top lands at 124.
      int height = Math.max(currentGraphics.getFont().getHeight() * 4 + 8, 64);
      int top = 160 - height / 2;
      Ui.sideWindow = Ui.openWindow(20, top, 200, height, 6, Ui.windowColor, 3);
      optionRect = new int[]{0, 20, top, 200, height};
      Input.clear();
   }

   private static void releaseDialog() {
      Input.clear();
      Ui.closeWindow(Ui.mainWindow);
      Ui.closeWindow(Ui.sideWindow);
   }

   private static void setOptionRange(byte first, byte last) {
      optionFirst = first;
      optionLast = last;
      optionSel = 0;
      optionScroll = 0;
   }

   /**
    * Runs actor updates, then once the windows are ready handles up (mask 1) and down (mask 2)
    * with wrap-around, mask 8 to page the title, and mask 16384 to confirm. With the range
    * initDialog sets (first equal to last), both scroll adjustments cancel out, so optionScroll
    * stays 0 and the list only wraps.
    */
   private static void updateOptionMenu() {
      updateActors();
      if(Ui.windowsReady) {
         if(Input.isPressed(1)) {
            --optionSel;
            if(optionSel < optionLast - optionFirst && optionScroll >= optionLast - optionFirst) {
               --optionScroll;
            }

            if(optionSel == -1) {
               optionSel = optionTexts.length - 1;
               optionScroll = (byte)(optionLast - optionFirst);
            }

            Input.clear();
         } else if(Input.isPressed(2)) {
            ++optionSel;
            if(optionSel >= optionFirst && optionSel <= optionLast && optionScroll + optionFirst < optionLast) {
               ++optionScroll;
            }

            if(optionSel == optionTexts.length) {
               optionSel = 0;
               optionScroll = 0;
            }

            Input.clear();
         }

         // When the whole title fits, paging restarts from the beginning; otherwise the next page
         // starts where the last draw stopped.
         if(Input.isPressed(8)) {
            if(dialogEnd == optionTitle.length()) {
               dialogStart = 0;
               dialogEnd = optionTitle.length();
            } else {
               dialogStart = dialogEnd;
               dialogEnd = optionTitle.length();
            }

            Input.clear();
         }

         // The chosen index is written to EntityTypes.optionResults for the script to read, and
         // control returns to screen 16.
         if(Input.isPressed(16384) && optionSel != -1) {
            EntityTypes.optionResults[optionGroup] = optionSel;
            setScreen(16);
            Input.clear();
         }

      }
   }

   private static void drawOptions(Graphics g) {
      drawMainWorld(g);
      if(Ui.windowsReady) {
         drawDialogText(g, optionTitle, optionSigns, 4, dialogRect, 65535);
         drawOptionItems(g, optionRect, 16777215, 0);
      }

   }

   /**
    * Draws optionFirst rows starting at entry optionScroll, one line height apart inside the
    * rectangle, with the selected entry in the highlight colour.
    */
   private static void drawOptionItems(Graphics g, int[] rect, int color, int outline) {
      int x = rect[1];
      int y = rect[2] + 3;
      int width = rect[3];
      short lineHeight = Fonts.lineHeight;

      for(int i = optionScroll; i < optionFirst + optionScroll; ++i) {
         if(optionSel == i) {
            MathUtil.drawStringBox(g, optionTexts[i], x, y + lineHeight * (i - optionScroll), width, Fonts.lineHeight, 65535, outline);
         } else {
            MathUtil.drawStringBox(g, optionTexts[i], x, y + lineHeight * (i - optionScroll), width, Fonts.lineHeight, color, outline);
         }
      }

   }

   /**
    * Draws one page of text character by character, applying signs whose position equals the
    * character index: type 0 breaks the line, type 2 switches to a text style, type 3 returns to
    * style 0, and type 1 changes nothing here. It wraps at the rectangle's right edge and records
    * where the page ended in dialogEnd.
    */
   private static void drawDialogText(Graphics g, String text, short[] signs, int maxLines, int[] rect, int outline) {
      int x = rect[1];
      int y = rect[2] + 3;
      int lines = 0;
      g.setColor(dialogColor);
      g.setFont(Fonts.regular);

      for(int index = dialogStart; index < dialogEnd; ++index) {
         boolean newLine = false;
         int offset = 0;
         int count = 0;

         // signs hold triples: text position, sign type, argument
         while(count < signs.length / 3) {
            if(index != signs[offset + 0]) {
               offset += 3;
               ++count;
               continue;
            }

            switch(signs[offset + 1]) {
            case 0:
               newLine = true;
               break;
            case 1:
               break;
            case 2:
               short style = signs[offset + 2];
               g.setColor(getColorOf(style));
               g.setFont(getFontOf(style));
               break;
            case 3:
               g.setColor(getColorOf(0));
               g.setFont(getFontOf(0));
               break;
            default:
               System.out.println("matchDialogSign():no match the dialog text sign = " + signs[count + 1]);
               break;
            }
            break;
         }

         char ch = text.charAt(index);
         // A forced break or a character that would pass the right edge starts a new line at the
         // left edge.
         if(newLine || x + g.getFont().charWidth(ch) > rect[1] + rect[3]) {
            ++lines;
            x = rect[1];
            y += Fonts.lineHeight;
            // Counting breaks, maxLines 4 allows four lines. At the next break dialogEnd is moved
            // to this character, which also ends the loop, so the next page starts with it.
            if(lines >= maxLines) {
               dialogEnd = index;
               continue;
            }
         }

         savedColor = g.getColor();
         if(outline >= 0) {
            g.setColor(outline);
            g.drawChar(ch, x + 1, y, 20);
            g.drawChar(ch, x - 1, y, 20);
            g.drawChar(ch, x, y + 1, 20);
            g.drawChar(ch, x, y - 1, 20);
         }

         g.setColor(0);
         g.drawChar(ch, x, y, 20);
         x += g.getFont().charWidth(ch);
         // Reaching the last character sets dialogEnd back to the full length, which
         // updateOptionMenu reads as the whole text having been shown.
         if(index == text.length() - 1) {
            dialogEnd = text.length();
         }
      }

   }

   /**
    * Creates the portrait once per dialog, at x 32 or at x 208 when dialogPos is 1, y 247. Nothing
    * is created for speaker -1 or when no portrait animation is defined.
    */
   public static final void showPortrait(int speaker) {
      if(speaker != -1 && EntityTypes.portraitAnim >= 0) {
         short anim = EntityTypes.portraitAnim;
         int x = 32;
         if(dialogPos == 1) {
            x = 208;
         }

         if(marker == null) {
            marker = new Marker(EntityTypes.animations[anim], x, 247, speaker);
         }

      }
   }

   /**
    * Setup for dialog screen 15: finds the acting actor, takes the text and signs for dialogLine,
    * creates the portrait and opens the box for dialogMode.
    */
   private static void initDialogBox() {
      dialogActor = MapData.findActor(dialogFace);
      dialogText = MapData.dialogTexts[dialogLine];
      dialogSigns = MapData.dialogSigns[dialogLine];
      showPortrait(dialogSpeaker);
      dialogStart = 0;
      dialogEnd = dialogText.length();
      dialogColor = 16777215;
      // Modes 0, 2 and 3 use a bottom box at y 248, 64 tall; mode 1 a larger box at y 120, 80
      // tall.
      switch(dialogMode) {
      case 0:
      case 2:
      case 3:
         Ui.mainWindow = Ui.openWindow(4, 248, 232, 64, 6, Ui.windowColor, 3);
         dialogRect = new int[]{0, 4, 248, 232, 64};
         return;
      case 1:
         Ui.mainWindow = Ui.openWindow(8, 120, 224, 80, 6, Ui.windowColor, 3);
         dialogRect = new int[]{0, 8, 120, 224, 80};
         break;
      default:
         break;
      }

   }

   private static void releaseDialogBox() {
      dialogActor = null;

      dialogText = null;
      dialogSigns = null;
      dialogRect = null;
      if(marker != null) {
         marker.release();
         marker = null;
      }

   }

   public static final void updateActors() {
      for(int index = activeHead; index >= 0; index = drawCursor) {
         // The next index is saved first, so an actor that leaves the active list during its
         // update does not cut the loop short.
         drawCursor = nextActor[index];
         actors[index].update();
      }

   }

   /**
    * Updates actors, then, once the window is ready, handles paging on mask 16384. A press with
    * the full text shown closes the dialog and returns to the script screen; otherwise the next
    * page starts at dialogEnd in the colour the previous page ended with.
    */
   private static void updateDialogBox() {
      updateActors();
      if(Ui.windowsReady) {
         switch(dialogMode) {
         case 2:
            // auto-advance: simulate a confirm press after a short delay
            if(Input.isPressed(16384)) {
               autoAdvanceTick = 0;
               break;
            }

            ++autoAdvanceTick;
            // After more than 18 frames without a press, about a second, the confirm bit is set in
            // Input.keys so the check below turns the page.
            if(autoAdvanceTick > 18) {
               autoAdvanceTick = 0;
               Input.keys |= 16384;
            }
            break;
         default:
            break;
         }

         if(Input.isPressed(16384)) {
            if(dialogEnd == dialogText.length()) {
               Ui.hideWindow(Ui.mainWindow);
               setScreen(16);
            } else {
               dialogStart = dialogEnd;
               dialogEnd = dialogText.length();
               dialogColor = savedColor;
            }

            Input.clear();
         }

      }
   }

   /**
    * Draws the world and then the box for the mode. Modes 0 and 3 show the portrait and two text
    * lines. At a position other than 0 the portrait is mirrored and a small arrow bobs at the
    * bottom right. Mode 1 draws text with an outline, and mode 2 draws no text.
    */
   private static void drawDialogBox(Graphics g) {
      drawMainWorld(g);
      switch(dialogMode) {
      case 0:
      case 3:
         if(dialogPos == 0) {
            if(Ui.windowsReady) {
               if(marker != null) {
                  drawPortrait(g, marker);
               }

               drawDialogLines(g, 2, -1, dialogRect, -1);
               return;
            }
            break;
         }

         if(Ui.windowsReady) {
            if(marker != null) {
               marker.transform = -1;
               drawPortrait(g, marker);
            }

            drawDialogLines(g, 2, -1, dialogRect, -1);
            // The y offset of 1 to 3 is random each frame, which makes the arrow bob.
            g.drawImage(arrowImage, 236, 312 - MathUtil.random(1, 3), 40);
            return;
         }
         break;
      case 1:
         if(Ui.windowsReady) {
            drawDialogLines(g, 2, -1, dialogRect, 16777215);
         }
         break;
      case 2:
         return;
      default:
         break;
      }

   }

   /**
    * Same paging and sign handling as drawDialogText, with two differences: sign type 1 also
    * applies style 3's colour and sets dialogActor's animation to the argument minus 1, and text
    * is inset 4 pixels. A highlightLine above 0 paints a bar behind that line.
    */
   public static final void drawDialogLines(Graphics g, int maxLines, int highlightLine, int[] rect, int outline) {
      int x = rect[1] + 4;
      int y = rect[2] + 4;
      int lines = 0;
      if(highlightLine > 0) {
         g.setColor(16711680);
         g.fillRect(x, y + highlightLine * Fonts.lineHeight, rect[3], Fonts.lineHeight);
      }

      g.setColor(dialogColor);
      g.setFont(Fonts.regular);

      for(int index = dialogStart; index < dialogEnd; ++index) {
         boolean newLine = false;
         int offset = 0;
         int count = 0;

         while(count < dialogSigns.length / 3) {
            if(index != dialogSigns[offset + 0]) {
               offset += 3;
               ++count;
               continue;
            }

            switch(dialogSigns[offset + 1]) {
            case 0:
               newLine = true;
               break;
            case 1:
               g.setColor(getColorOf(3));
               if(dialogActor != null) {
                  dialogActor.setAnim(dialogSigns[offset + 2] - 1);
               }
               break;
            case 2:
               short style = dialogSigns[offset + 2];
               g.setColor(getColorOf(style));
               g.setFont(getFontOf(style));
               break;
            case 3:
               g.setColor(getColorOf(0));
               g.setFont(getFontOf(0));
               break;
            default:
               System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[count + 1]);
               break;
            }
            break;
         }

         char ch = dialogText.charAt(index);
         if(newLine || x + g.getFont().charWidth(ch) > rect[1] + rect[3]) {
            ++lines;
            x = rect[1] + 4;
            y += Fonts.lineHeight;
            if(lines >= maxLines) {
               dialogEnd = index;
               continue;
            }
         }

         savedColor = g.getColor();
         if(outline >= 0) {
            g.setColor(outline);
            g.drawChar(ch, x + 1, y, 20);
            g.drawChar(ch, x - 1, y, 20);
            g.drawChar(ch, x, y + 1, 20);
            g.drawChar(ch, x, y - 1, 20);
         }

         g.setColor(savedColor);
         g.drawChar(ch, x, y, 20);
         x += g.getFont().charWidth(ch);
         if(index == dialogText.length() - 1) {
            dialogEnd = dialogText.length();
         }
      }

      // Stores the final colour so the next page can continue in it.
      savedColor = g.getColor();
   }

   /**
    * Column 1 of the text style picks the font: 1 bold, 2 large, and 0 or any other value regular.
    */
   public static final Font getFontOf(int style) {
      switch(EntityTypes.textStyles[style][1]) {
      case 0:
         return Fonts.regular;
      case 1:
         return Fonts.bold;
      case 2:
         return Fonts.large;
      default:
         return Fonts.regular;
      }
   }

   /**
    * Column 0 of the text style indexes the palette, except that 0 gives 16777215.
    */
   public static final int getColorOf(int style) {
      short color = EntityTypes.textStyles[style][0];
      switch(color) {
      case 0:
         return 16777215;
      default:
         return Fonts.colors[color];
      }
   }

   public static final int getHeightOf(int index) {
      switch(index) {
      case 0:
         return 20;
      default:
         return Fonts.heights[index];
      }
   }

   /**
    * Advances and draws the marker in view, returning its flag 4; null returns false without
    * drawing.
    */
   public static final boolean drawPortraitIfActive(Graphics g, Marker box) {
      if(box == null) {
         return false;
      } else {
         box.update();
         box.drawInView(g, null);
         return box.isSet(4);
      }
   }

   /**
    * Prepares the animation images even when there is no marker, then draws and advances the
    * marker.
    */
   public static final void drawPortrait(Graphics g, Marker box) {
      Level.prepare(EntityTypes.animImages);
      if(box == null) {
         return;
      }

      box.draw(g);
      box.update();
   }

   private static void leaveScript() {
      MapData.active = false;
      Input.clear();
   }

   private static void updateScript() {
      MapData.runScript();
   }

   private static void drawScript(Graphics g) {
      drawMainWorld(g);
   }

   /**
    * Each frame either shows the pause screen or runs the current screen. While paused, input is
    * read only for mask 8192, which resumes play. Otherwise popups are checked first: a blocking
    * popup replaces the screen, a timed one is drawn over the play screen.
    */
   public final void paint(Graphics g) {
      if(running) {
         currentGraphics = g;
         directGraphics = DirectUtils.getDirectGraphics(g);
         if(paused) {
            clearScreen(g, 0);
            // The pause image is loaded on the first paused frame and drawn from the next one.
            if(pauseImage == null) {
               pauseImage = MathUtil.loadImage("pause");
            } else {
               g.drawImage(pauseImage, 120, 160, 3);
               g.setColor(39679);
               g.drawString("返回", 240, 320, 40);
            }

            // Resuming puts the player back into its idle state on the script screen and restarts
            // music everywhere except on screens 0 and 20.
            if(Input.isPressed(8192)) {
               Input.clear();
               Engine.handleKey(0);
               if(player != null && 16 == screenId) {
                  player.setState(0, -1, true);
               }

               if(Settings.soundOn && screenId != 0 && screenId != 20) {
                  Music.play(0);
               }

               paused = false;
            }

         } else {
            Ui.frameTime = Ui.currentTime();
            g.setFont(Fonts.regular);
            // updatePopup returns true for a blocking popup, which then replaces the screen
            // entirely.
            if(popupShown) {
               if(updatePopup()) {
                  drawPopup(g);
                  return;
               }

               dispatchScreen(g);
               if(screenId == 4) {
                  drawPopup(g);
                  return;
               }
            } else {
               dispatchScreen(g);
            }

         }
      }
   }

   /**
    * Every screen updates first and draws only if the update left screenId unchanged, so a screen
    * that just switched is not drawn with torn-down state; the new screen draws from the next
    * frame.
    */
   public final void dispatchScreen(Graphics g) {
      switch(screenId) {
      case 0:
         if(Engine.done) {
            Engine.done = false;
            Input.clear();
            setScreen(22);
            return;
         }

         Engine.updateSplash();
         if(screenId == 0) {
            Engine.drawSplash(g);
            return;
         }
         break;
      case 2:
         updateTitle();
         if(screenId == 2) {
            drawTitle(g);
            return;
         }
         break;
      case 3:
         updateLoading();
         if(screenId == 3) {
            drawLoading(g);
            return;
         }
         break;
      case 4:
         checkTimeEvent();
         if(screenId == 4) {
            drawGameScreen(g);
            return;
         }
         break;
      case 7:
         updateShopMenu();
         if(screenId == 7) {
            drawShopMenu(g);
            return;
         }
         break;
      case 8:
         if(Engine.done) {
            Engine.done = false;
            Input.clear();
            setScreen(2);
            return;
         }

         Engine.updateExit();
         Engine.drawExit(g);
         running = Engine.running;
         return;
      case 9:
         updateHelpPage();
         if(screenId == 9) {
            drawHelpPage(g);
            return;
         }
         break;
      case 10:
         updateAboutPage();
         if(screenId == 10) {
            drawAboutPage(g);
            return;
         }
         break;
      case 14:
         updateQuestBox();
         if(14 == screenId) {
            drawQuestBox(g);
         }
         break;
      case 15:
         updateDialogBox();
         if(screenId == 15) {
            drawDialogBox(g);
            return;
         }
         break;
      case 16:
         updateScript();
         if(screenId == 16) {
            drawScript(g);
            return;
         }
         break;
      case 17:
         stepCamera();
         if(screenId == 17) {
            renderWorld(g);
            return;
         }
         break;
      case 18:
         updateOptionMenu();
         if(screenId == 18) {
            drawOptions(g);
            return;
         }
         break;
      case 19:
         updateEventScreen();
         if(screenId == 19) {
            drawEventScreen(g);
            return;
         }
         break;
      case 20:
         playAnim();
         if(screenId == 20) {
            drawAnim(g);
            return;
         }
         break;
      case 21:
         updateSoundMenu();
         if(screenId == 21) {
            drawYesNo(g);
            return;
         }
         break;
      // Outside mode 0 the sound prompt is skipped and Engine.soundOn decides whether music
      // starts.
      case 22:
         if(Engine.mode != 0) {
            needSoundImage = null;
            hhImage = null;
            if(Engine.soundOn) {
               Settings.soundOn = true;
               Music.play(0);
            } else {
               Settings.soundOn = false;
            }

            setScreen(2);
            return;
         }

         updateNeedSound();
         if(screenId == 22) {
            drawNeedSound(g);
            return;
         }
         break;
      case 23:
         updateDieScreen();
         if(screenId == 23) {
            drawDieScreen(g);
            return;
         }
         break;
      case 24:
         if(screenId == 24) {
            return;
         }
         break;
      case 26:
         updateStartKey();
         if(screenId == 26) {
            return;
         }
         break;
      // When the purchase flow finishes, a purchase resumes play by assigning screenId without
      // setup; otherwise map resources are freed and the title shown.
      case 27:
         if(Engine.done) {
            Engine.done = false;
            if(Engine.purchased) {
               screenId = 4;
            } else {
               Input.clear();
               freeActorsMap(true);
               setScreen(2);
            }

            if(Settings.soundOn) {
               Music.play(0);
               return;
            }
            break;
         }

         Engine.updatePurchase();
         Engine.drawPurchase(g);
         return;
      default:
         break;
      }

   }

   private static void releaseMapFrames() {
      Level.prepare(EntityTypes.animImages);
   }

   /**
    * Confirm (mask 20480) applies entry 0 as sound on or another entry as off, and mask 8192
    * leaves the setting as it is; both return to the previous screen.
    */
   private static void updateSoundMenu() {
      menuIndex = nextOption(SoundMenu.items, menuIndex);
      if(Input.isPressed(20480)) {
         if(menuIndex == 0) {
            Settings.soundOn = true;
            Music.play(0);
         } else {
            Settings.soundOn = false;
            Music.stop();
         }

         setScreen(prevScreenId);
      } else if(Input.isPressed(8192)) {
         setScreen(prevScreenId);
      }

   }

   /**
    * Either key mask goes on to the sound prompt, screen 22.
    */
   private void updateStartKey() {
      if(Input.isPressed(20480)) {
         setScreen(22);
      } else if(Input.isPressed(8192)) {
         setScreen(22);
      }

   }

   /**
    * The raw key code goes to the engine first, then its mapped mask is OR'ed into Input.keys.
    */
   public final void keyPressed(int keyCode) {
      if(!inputLocked) {
         Engine.handleKey(keyCode);
         pressKey(Input.mapKey(keyCode));
      }
   }

   public static final void pressKey(int key) {
      Input.keys |= key;
      if(Debug.logKeys) {
         System.out.print("press -----> ");
      }

      Input.setState(Input.keys);
   }

   public final void keyReleased(int keyCode) {
      if(!inputLocked) {
         releaseKey(Input.mapKey(keyCode));
      }
   }

   /**
    * Clears the mapped bits and publishes the new key state, mirroring pressKey.
    */
   public static final void releaseKey(int key) {
      Input.keys &= ~key;
      if(Debug.logKeys) {
         System.out.print("release <----- ");
      }

      Input.setState(Input.keys);
   }

   /**
    * Fixed-rate loop of one frame per 50 ms, about 20 per second: tick input, repaint, and wait
    * with yield until the deadline. serviceRepaints blocks until paint has run, so update and draw
    * finish inside the frame. A frame that runs long is not made up later.
    */
   public final void run() {
      while(running) {
         long nextFrame = System.currentTimeMillis() + 50L;
         Input.tick();
         this.repaint();
         this.serviceRepaints();

         while(nextFrame > System.currentTimeMillis()) {
            Thread.yield();
         }
      }

      if(!running) {
         exitApp();
      }

   }

   public static final void exitApp() {
      CMIDlet.instance.destroyApp(true);
   }

   /**
    * Resets the clip to the full 240 by 320 screen before filling, so a clip left by earlier
    * drawing does not limit the clear.
    */
   public static final void clearScreen(Graphics g, int color) {
      g.setColor(color);
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, 320);
   }

   /**
    * One preload step, run on the preload thread. Step 1 frees the old map's actors and
    * animations, 15 loads tiles and map data, 25 the HUD images and the list of animations needed,
    * 59 those animations, 80 scenes and scripts. Step 25 must come before 59 because it fills
    * animIds.
    */
   private static int loadNextPhase() {
      // freeActorsMap(false) keeps animations, so only those the previous map alone used are
      // released.
      if(loadStep == 1) {
         freeActorsMap(false);
         if(prevMapId != -1) {
            releasedAnimIds = Level.releasableFor(prevMapId);
            Level.release(releasedAnimIds, EntityTypes.animations, EntityTypes.animImages);
         }

         System.gc();
      } else if(loadStep == 15) {
         long freeMemory = Runtime.getRuntime().freeMemory();
         Loader loader = Loader.getInstance();
         loader.load(mapId, "/bin/map.bin");
         sceneManager = new TileMap(loader);
         System.out.println("Map Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
         MapData.load(mapId);
      } else if(loadStep == 25) {
         loadMapAssets();
         animIds = Level.animationsFor(mapId);
      } else if(loadStep == 59) {
         long freeMemory = Runtime.getRuntime().freeMemory();
         Level.load("/bin/animation.bin", animIds, EntityTypes.animations, EntityTypes.animImages);
         Level.prepare(EntityTypes.animImages);
         loadStep = 59;
         System.out.println("Animation Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
      } else if(loadStep == 80) {
         long freeMemory = Runtime.getRuntime().freeMemory();
         gameData.loadScenes(mapId);
         TileMap.loadScript(mapId);
         System.out.println("Scenes+Script Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
      }

      // Every call advances the step, including the ones that do no work.
      ++loadStep;
      return loadStep;
   }

   public static final boolean hasFlag(byte flag) {
      return (EntityTypes.flags & flag) != 0;
   }

   /**
    * Drops every per-map table: effects, actor records, sector masks, events, scripts and dialog
    * text. release true also discards all animations and the loader cache, while false leaves them
    * for loadNextPhase to release selectively.
    */
   public static final void freeActorsMap(boolean release) {
      Effects.clear();
      EntityTypes.actorData = null;
      EntityTypes.actorOffsets = null;
      actorIndexById = null;
      actorMasks = null;
      if(sceneManager != null) {
         TileMap.layer.release(release);
      }

      freeMapAssets(release);
      EntityTypes.eventLengths = null;
      EntityTypes.eventActorCounts = null;
      EntityTypes.eventActors = null;
      EntityTypes.eventScripts = null;
      curEvent = -1;
      eventStep = -1;
      eventActorId = -1;
      MapData.scripts = null;
      MapData.scriptData = null;
      MapData.dialogTexts = null;
      if(AnimPlayer.current != null) {
         AnimPlayer.current.release();
         AnimPlayer.current = null;
      }

      System.gc();
   }

   public static final void freeMapAssets(boolean release) {
      if(release) {
         for(int i = 0; i < EntityTypes.animationCount; ++i) {
            if(EntityTypes.animations[i] != null) {
               EntityTypes.animations[i].release();
               EntityTypes.animations[i] = null;
               System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
            }
         }

         for(int i = 0; i < EntityTypes.animImages.length; ++i) {
            if(EntityTypes.animImages[i] != null) {
               EntityTypes.animImages[i].release();
               EntityTypes.animImages[i] = null;
            }
         }

         Loader.cache = null;
      }

   }

   public static final short getActorClass(int actorId) {
      if(actorId < 0) {
         return -1;
      } else {
         return EntityTypes.actorData[0 + EntityTypes.actorOffsets[actorId]];
      }
   }

   public static final void setClassFromActor(int actorId) {
      lastClassId = EntityTypes.kinds[getActorClass(actorId)];
   }

   /**
    * Takes the head of the free list, lets initActorOfClass put the right entity object in it and
    * asks the entity to activate. On success the slot moves to the front of the active list and
    * the id mapping is recorded; if activation is refused, the slot stays free and null is
    * returned. There must be a free slot and the id must not already be active.
    */
   public static final Entity createActor(int actorId, boolean force) {
      Debug.check(freeHead >= 0, "No available actor shells!");
      Debug.check(actorId < 0 || actorIndexById[actorId] < 0, "actor #" + actorId + " has been already activated.");
      short slot = (short)freeHead;
      initActorOfClass(actorId, slot, force);
      if(slot < 0) {
         return null;
      } else if(actors[slot].activate(slot, actorId, force)) {
         if(actorId >= 0) {
            actorIndexById[actorId] = slot;
         }

         // Unlinks the slot from the front of the free list.
         freeHead = nextActor[slot];
         if(freeHead >= 0) {
            prevActor[freeHead] = -1;
         }

         // Pushes the slot onto the front of the active list, so later activations are visited
         // first.
         nextActor[slot] = activeHead;
         if(activeHead >= 0) {
            prevActor[activeHead] = slot;
         }

         activeHead = slot;
         Debug.onActorActivated();
         return actors[slot];
      } else {
         return null;
      }
   }

   /**
    * Places an entity object of the actor's class into the slot: the class comes from the actor's
    * type through EntityTypes.kinds, or from lastClassId for a negative id. A negative id without
    * force, or flag bit 2 set without force, leaves the slot untouched. Classes not listed in the
    * switch keep the object already in the slot.
    */
   public static final void initActorOfClass(int actorId, int slot, boolean force) {
      if(actorId < 0 && !force) {
         return;
      }

      int classId;
      if(actorId >= 0) {
         short flags = EntityTypes.actorData[2 + EntityTypes.actorOffsets[actorId]];
         if((flags & 2) != 0 && !force) {
            return;
         }

         short type = EntityTypes.actorData[0 + EntityTypes.actorOffsets[actorId]];
         classId = EntityTypes.kinds[type];
      } else {
         classId = lastClassId;
      }

      if(classId < 0) {
         Debug.log("ClassID 不存在 ");
         return;
      }

      switch(classId) {
      case 2:
      case 3:
      case 5:
      case 6:
      case 13:
      case 15:
      case 16:
         actors[slot] = new SpriteActor();
         break;
      case 4:
         actors[slot] = new Monster();
         actors[slot].color = 16729344;
         break;
      case 12:
         actors[slot] = new Monster();
         actors[slot].color = 16711935;
         break;
      case 21:
      case 22:
         actors[slot] = new Monster();
         actors[slot].color = 16725815;
         break;
      case 30:
         actors[slot] = new SpriteActor();
         actors[slot].color = 16776960;
         break;
      case 100:
         actors[slot] = new SpriteActor();
         break;
      default:
         break;
      }

      // The new object starts without a slot until activate assigns one.
      actors[slot].slot = -1;
      if(lastClassId >= 0) {
         lastClassId = -1;
      }

   }

   /**
    * Asks the entity to deactivate and, if it agrees, clears its id mapping, unlinks it from the
    * active list and pushes the slot onto the front of the free list. Returns null when
    * deactivation is refused.
    */
   public static final Entity destroyActor(int slot) {
      int actorId;
      Debug.check((actorId = actors[slot].actorId) < 0 || actorIndexById[actorId] >= 0, "actor " + actorId + " has not been activated yet.");
      if(actors[slot].deactivate()) {
         if(actorId >= 0) {
            actorIndexById[actorId] = -1;
         }

         // With no predecessor the slot was the head, so activeHead moves on instead.
         if(prevActor[slot] >= 0) {
            nextActor[prevActor[slot]] = nextActor[slot];
         } else {
            activeHead = nextActor[slot];
         }

         if(nextActor[slot] >= 0) {
            prevActor[nextActor[slot]] = prevActor[slot];
         }

         prevActor[slot] = -1;
         nextActor[slot] = freeHead;
         if(freeHead >= 0) {
            prevActor[freeHead] = slot;
         }

         freeHead = slot;
         Debug.activeActors--;
         if(Debug.enabled) {
            Debug.log(" -- _active_actors_count " + Debug.activeActors);
         }

         return actors[slot];
      } else {
         return null;
      }
   }

   /**
    * Activates and initialises the actor on demand, forced, so callers always get an entity for a
    * valid id.
    */
   public static final Entity getActorById(int actorId) {
      if(actorIndexById[actorId] < 0) {
         createActor(actorId, true).init();
      }

      return actors[actorIndexById[actorId]];
   }

   /**
    * Draws tiles, ground effects, actors and HUD in that order, so later layers cover earlier
    * ones.
    */
   public static final void drawWorldLayers(Graphics g) {
      sceneManager.draw(g, Camera.x, Camera.y);
      Ui.drawGroundEffects(g);
      drawActorsSorted(g);
      drawHud(g);
   }

   /**
    * Only actors with a layer of 0 or more and the flag mask set, plus slot 0 whatever its flags,
    * are drawn; each overlay from the tile map follows its actor.
    */
   public static final void drawActorsSorted(Graphics g) {
      int head = -1;

      // insertion sort of the visible actors by layer into the drawNext list
      for(int index = activeHead; index >= 0; index = nextActor[index]) {
         int layer;
         // Insertion stops at the first equal or higher layer, so among equal layers the actor
         // visited later is drawn first. Visiting A (layer 2), B (1), C (2) gives the order B, C,
         // A.
         if((layer = actors[index].layer) >= 0 && (actors[index].hasFlag(-2147483640) || index == 0)) {
            int next = head;
            int prev = -1;

            for(; next >= 0 && actors[next].layer < layer; next = drawNext[next]) {
               prev = next;
            }

            if(prev < 0) {
               head = index;
            } else {
               drawNext[prev] = index;
            }

            drawNext[index] = next;
         }
      }

      drawCursor = head;

      while(drawCursor >= 0) {
         actors[drawCursor].paint(g);
         sceneManager.drawActorOverlay(actors[drawCursor]);
         drawCursor = drawNext[drawCursor];
      }

   }

   /**
    * Runs the actor visibility and update pass, then steps an active event or moves the camera,
    * and finally refreshes the tile map.
    */
   public static final void updateCameraFrame() {
      updateActorsVisible();
      if(curEvent >= 0) {
         stepEvent();
      } else if(screenId == 17) {
         Camera.update(false);
      } else {
         Camera.update(MapData.pendingMoves <= 0);
      }

      sceneManager.update(Camera.x, Camera.y, needRedraw);
      needRedraw = false;
   }

   /**
    * Fills every slot with a fresh Entity and puts the player back into slot 0; the player object
    * survives resets and only its input is cleared.
    */
   private static void initActors() {
      for(int i = 0; i < actors.length; ++i) {
         actors[i] = new Entity();
         if(actors[i].input != null) {
            actors[i].input.release();
            actors[i].input = null;
         }
      }

      if(player == null) {
         player = new PlayerActor();
      }

      player.input = null;
      actors[0] = player;
   }

   /**
    * Chains all 80 slots into the free list in index order, 0 to 79, and empties the active list.
    */
   private static void linkActorList() {
      if(Debug.enabled) {
         Debug.activeActors = 0;
      }

      for(int i = 0; i < 80; ++i) {
         nextActor[i] = i + 1;
         prevActor[i] = i - 1;
         actors[i].slot = -1;
      }

      prevActor[0] = -1;
      nextActor[79] = -1;
      activeHead = -1;
      freeHead = 0;
   }

   /**
    * Two passes each frame. The first walks every actor id and activates or drops it by
    * visibility. The second updates every active actor by priority: event participant, scripted
    * mover, scripted action, then normal logic. A blocking script step that is not done switches
    * to screen 16 and returns, leaving the remaining actors without an update this frame.
    */
   private static void updateActorsVisible() {
      long visibleMask = computeSectorMask(Camera.viewRect);

      for(int i = EntityTypes.actorCount - 1; i >= 0; --i) {
         short flags = EntityTypes.actorData[2 + EntityTypes.actorOffsets[i]];
         boolean alwaysActive = (flags & 4) == 4;
         boolean inSector = (actorMasks[i] & visibleMask) != 0L;
         boolean inView = MathUtil.intersects(Camera.viewRect, readActorRect(i, Entity.tmpRect));
         // Flag 4 keeps an actor active anywhere; otherwise it needs an overlapping sector and a
         // rectangle that intersects the view. The mask test comes first as a cheap early reject.
         boolean activate = alwaysActive || inSector && inView;
         short slot = actorIndexById[i];
         if(activate) {
            Entity actor;
            if(slot < 0 && (actor = createActor(i, false)) != null) {
               actor.init();
            }
         } else {
            Entity actor;
            if(slot >= 0 && (actor = destroyActor(slot)) != null) {
               actor.onDeactivated();
            }

            // An actor that goes out of view with bits 2 and 64 both set has bit 2 cleared in its
            // stored record.
            if((flags & 66) == 66) {
               Entity.setActorData(i, (short)2, flags & ~2);
            }
         }
      }

      // Event participants are only stepped once the event has bound its actors.
      boolean eventRunning = eventStep >= 0 && curEvent >= 0;

      for(int index = activeHead; index >= 0; index = drawCursor) {
         drawCursor = nextActor[index];
         Entity actor = actors[index];
         if(eventRunning && actor.eventSlot >= 0) {
            actor.update();
            actor.updateEvent();
         } else if(MapData.pendingMoves > 0 && actor.scriptMoving && screenId != 19) {
            actor.update();
            actor.stepScriptMove();
            if(!MapData.movesDone() && MapData.scriptActor != null && MapData.scriptActor.scriptBlocking) {
               setScreen(16);
               return;
            }
         } else if(MapData.pendingActions > 0 && actor.scriptActing && screenId != 19) {
            actor.stepScriptAction();
            if(!MapData.actionsDone() && MapData.scriptActor != null && MapData.scriptActor.scriptBlocking) {
               setScreen(16);
               return;
            }
         } else {
            // A frozen monster skips only its base update; its logic and animation below still
            // run.
            if(!Monster.frozen || !(actor instanceof Monster)) {
               if(actor == player && player.invincibleTicks-- > 0) {
                  player.blink();
               }

               actor.update();
            }

            // During a camera pan only the animations of actors other than the player advance.
            if(screenId == 17) {
               if(actor != player) {
                  actor.updateAnimation();
               }
            } else {
               // While script moves or actions are pending, the loop stops at the player, so later
               // actors skip their logic this frame.
               if((MapData.pendingActions > 0 || MapData.pendingMoves > 0) && actor == player) {
                  return;
               }

               actor.updateLogic();
               actor.updateAnimation();
               if(screenId == 16) {
                  return;
               }

               if(Camera.follow != null) {
                  Camera.follow.focusCamera();
               } else if(player == actor) {
                  player.focusCamera();
               }
            }
         }
      }

   }

   /**
    * Sets one bit per 512-unit sector the rectangle {left, top, right, bottom} covers, at bit row
    * * columns + column, with coordinates clamped to the map. For a 2048 by 1024 layer there are 4
    * columns and 2 rows, and a rectangle from (600, 100) to (1100, 700) covers columns 1 to 2 and
    * rows 0 to 1, giving bits 1, 2, 5 and 6. One long holds the whole mask, so only maps of 64
    * sectors or fewer fit.
    */
   public static final long computeSectorMask(short[] rect) {
      long mask = 0L;
      int maxColumn = TileMap.layer.width - 1 >> 9;
      int maxRow = TileMap.layer.height - 1 >> 9;
      int right;
      if((right = rect[2] >> 9) > maxColumn) {
         right = maxColumn;
      }

      int bottom;
      if((bottom = rect[3] >> 9) > maxRow) {
         bottom = maxRow;
      }

      int row;
      if((row = rect[1] >> 9) < 0) {
         row = 0;
      }

      int left;
      if((left = rect[0] >> 9) < 0) {
         left = 0;
      }

      int columns = maxColumn + 1;
      long rowBit = 1L << row * columns;

      for(; row <= bottom; ++row) {
         for(int column = left; column <= right; ++column) {
            mask |= rowBit << column;
         }

         rowBit <<= columns;
      }

      return mask;
   }

   /**
    * Copies four values starting at field 10 of the actor's record into the caller's array and
    * returns it, so callers can reuse one scratch array.
    */
   public static final short[] readActorRect(int actorId, short[] rect) {
      System.arraycopy(EntityTypes.actorData, EntityTypes.actorOffsets[actorId] + 10, rect, 0, 4);
      return rect;
   }

   /**
    * Returns the first event whose actor list contains the id, or -1 if none does.
    */
   public static final int findEventOfActor(int actorId) {
      for(int event = 0; event < EntityTypes.eventCount; ++event) {
         for(int i = 0; i < EntityTypes.eventActorCounts[event]; ++i) {
            if(EntityTypes.eventActors[event][i] == actorId) {
               return event;
            }
         }
      }

      return -1;
   }

   /**
    * Clears event bindings on all active actors, resets step and time, then binds each actor
    * listed for curEvent (activating it if needed) with its list position as eventSlot.
    */
   public static final void refreshEventActors() {
      for(int index = activeHead; index >= 0; index = nextActor[index]) {
         actors[index].eventSlot = -1;
      }

      eventStep = 0;
      eventTime = 0;

      for(int i = 0; i < EntityTypes.eventActorCounts[curEvent]; ++i) {
         Entity actor = getActorById(EntityTypes.eventActors[curEvent][i]);
         actor.eventSlot = i;
         actor.eventPhase = 0;
         actor.updateEvent();
      }

   }

   /**
    * Clears the event state and disables the actor that started the event if it is still active;
    * if the player took part, its event is stopped and its state and flags reset.
    */
   public static final void endEvent() {
      curEvent = -1;
      eventStep = -1;
      eventTime = -1;
      short slot;
      if((slot = actorIndexById[eventActorId]) >= 0) {
         actors[slot].setEnabled(false);
      }

      eventActorId = -1;
      eventHost = null;
      if(player.eventSlot >= 0) {
         player.stopEvent();
         player.setState(0, -1, true);
         player.flags &= 0x300000ff;
         player.addFlag(1077936128);
      }

   }

   /**
    * Fast-forwards by running frames without drawing until the event ends; each updateCameraFrame
    * call advances the event one step.
    */
   public static final void waitEvent() {
      while(curEvent >= 0 && eventStep >= 0) {
         updateCameraFrame();
      }

   }

   /**
    * Skipping is allowed only if the host's attribute 16399 is 0, the event was already running at
    * frame start, and key mask 4096 is pressed.
    */
   public static final void skipEvent(boolean inEvent) {
      if(eventHost != null && eventHost.readAttr(16399) == 0 && inEvent && Input.isPressed(4096)) {
         waitEvent();
      }

   }

   /**
    * The first call after an event starts binds its actors. After that each frame adds one step
    * and 3 time units, or in slow motion one time unit and a step every third frame. An event of
    * length 40 takes 40 frames normally and 120 in slow motion. Host attribute 16399 decides how
    * the camera follows.
    */
   public static final void stepEvent() {
      if(eventStep < 0) {
         refreshEventActors();
      } else {
         if(Ui.slowMotion) {
            ++eventTime;
            if(eventTime % 3 == 0) {
               ++eventStep;
            }
         } else {
            eventTime += 3;
            ++eventStep;
         }

         // At the last step the event ends, and screen 19 returns to whatever screen started it.
         if(eventStep >= EntityTypes.eventLengths[curEvent]) {
            endEvent();
            if(screenId == 19) {
               setScreen(prevScreenId);
            }
         } else if(eventHost.readAttr(16399) != 2 && eventHost.readAttr(16399) != 1) {
            Camera.targetX = eventHost.posX >> 8;
            Camera.targetY = eventHost.posY >> 8;
            if(eventHost.eventPhase == 0) {
               Camera.update(true);
            } else {
               Camera.update(false);
            }
         } else {
            Camera.update(true);
            if(eventHost.readAttr(16399) == 1) {
               player.focusCamera();
            }
         }

      }
   }

   /**
    * Writes the live state of the current map's actors back before mapId changes, so the snapshots
    * are stored under the map being left.
    */
   public static final void enterMap(int map, int x, int y, int direction, boolean runScript) {
      transX = x;
      transY = y;
      transDirection = direction;
      transRunScript = runScript;
      saveActorStates();
      saveActorData(mapId);
      pendingScreen = 2;
      setMapId(map);
   }

   /**
    * prevMapId tells loadNextPhase which map's animations to release.
    */
   public static final void setMapId(int map) {
      prevMapId = mapId;
      mapId = map;
      setScreen(3);
   }

   /**
    * For every active actor carrying the flag mask -2147483628, copies flags, pixel position,
    * animation and facing back into its record, into fields 2, 8, 9, 7 and 3.
    */
   private static final void saveActorStates() {
      for(int index = activeHead; index >= 0; index = nextActor[index]) {
         Entity actor;
         if((actor = actors[index]) != null && actor.hasFlag(-2147483628)) {
            Entity.setActorData(actor.actorId, (short)2, actor.flags);
            Entity.setActorData(actor.actorId, (short)8, actor.posX >> 8);
            Entity.setActorData(actor.actorId, (short)9, actor.posY >> 8);
            Entity.setActorData(actor.actorId, (short)7, actor.animation);
            Entity.setActorData(actor.actorId, (short)3, actor.facing);
         }
      }

   }

   /**
    * Only actors with flags 4 and 16 both set are stored. layout[0] lists actorData field offsets,
    * of which only the low 8 bits are used, and layout[1] stats of the live actor. Values are
    * stored under type 0 for the given map.
    */
   public static final void saveActorData(int map) {
      for(int i = EntityTypes.actorCount - 1; i >= 0; --i) {
         short flags = EntityTypes.actorData[2 + EntityTypes.actorOffsets[i]];
         byte[][] layout;
         if((flags & 4) == 4 && (flags & 16) == 16 && (layout = Entity.getSaveLayout()) != null) {
            // The layout must have exactly two rows; any other shape prints a message and stores
            // nothing for this actor.
            if(layout.length != 2) {
               System.out.println("ERROR: , 获得保存信息出错！约定返回为2维数组");
            } else {
               int dataCount = layout[0] == null?0:layout[0].length;
               short[] values = new short[dataCount + (layout[1] == null?0:layout[1].length)];
               int pos = 0;
               if(layout[0] != null) {
                  for(int k = 0; k < dataCount; ++k) {
                     values[pos++] = EntityTypes.actorData[(layout[0][k] & 255) + EntityTypes.actorOffsets[i]];
                  }
               }

               // Stats are copied only if the actor is active; otherwise their part of the array
               // stays 0.
               if(layout[1] != null && actorIndexById[i] >= 0) {
                  for(int k = 0; k < layout[1].length; ++k) {
                     values[pos++] = (short)actors[actorIndexById[i]].stats[layout[1][k]];
                  }
               }

               storeSave(0, map, i, values);
            }
         }
      }

   }

   /**
    * Packs a 2-bit type into bits 30 to 31, a 6-bit map into bits 24 to 29 and a 24-bit actor id
    * below. Type 0, map 5, actor 12 gives 83886092. Map numbers above 63 share keys with lower
    * ones.
    */
   public static final int packKey(int type, int map, int actorId) {
      return (type & 3) << 30 | (map & 63) << 24 | actorId & 16777215;
   }

   /**
    * A later snapshot for the same type, map and actor replaces the earlier one.
    */
   public static final void storeSave(int type, int map, int actorId, short[] values) {
      savedActors.put(String.valueOf(packKey(type, map, actorId)), values);
   }

   /**
    * Replays every type-0 snapshot stored for the map onto its live actor. Record fields are
    * written back, and fields 2, 8, 9, 7 and 3 are also applied to the entity. Stats follow unless
    * the restored flags include the mask -2147483520, in which case the actor is disabled instead.
    */
   private static final void restoreSave(int map) {
      Enumeration keys = savedActors.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         int packed = Integer.parseInt(key);
         // The map number is taken from bits 24 to 29 of the parsed key, the same layout packKey
         // writes.
         if(map == (packed >> 24 & 63)) {
            int type = packed >> 30 & 3;
            int actorId = packed & 16777215;
            short[] values = (short[])savedActors.get(key);
            switch(type) {
            case 0: {
               // The actor must already be active, since resetWorld's visibility pass has run;
               // inactive ones are reported and skipped.
               if(actorIndexById[actorId] < 0) {
                  System.out.println("永久性对象没有全局激活，actorId = " + actorId);
                  continue;
               }

               Entity actor;
               byte[][] layout;
               if((actor = actors[actorIndexById[actorId]]) != null && actor.hasFlag(-2147483628) && (layout = Entity.getSaveLayout()) != null) {
                  int pos = 0;
                  if(layout[0] != null) {
                     int length = layout[0].length;

                     for(int k = 0; k < length; ++k) {
                        short value = values[pos++];
                        Entity.setActorData(actor.actorId, layout[0][k], value);
                        // Positions were saved in pixels and are shifted back into 8.8 fixed
                        // point.
                        if(layout[0][k] == 2) {
                           actor.flags = value;
                        } else if(layout[0][k] == 8) {
                           actor.posX = value << 8;
                        } else if(layout[0][k] == 9) {
                           actor.posY = value << 8;
                        } else if(layout[0][k] == 7) {
                           actor.animation = value;
                           actor.setAnim(actor.animation);
                        } else if(layout[0][k] == 3) {
                           actor.facing = value;
                           actor.setFacing(actor.facing);
                        }
                     }
                  }

                  if(actor.hasFlag(-2147483520)) {
                     actor.setEnabled(false);
                     continue;
                  }

                  if(layout[1] != null) {
                     int length = layout[1].length;

                     for(int k = 0; k < length; ++k) {
                        actor.stats[layout[1][k]] = values[pos++];
                     }
                  }

                  System.out.println("更改对象，actorID = " + actor.actorId);
               }
               continue;
            }
            default:
               continue;
            }
         }
      }

   }

   /**
    * Loads each HUD image only once across maps; only the role image is reloaded on every call.
    */
   public static final void loadMapAssets() {
      if(hudIcons == null) {
         hudIcons = new Image[4];
      }

      if(arrowImage == null) {
         arrowImage = MathUtil.loadImage("xiaojiantou");
      }

      if(goldImage == null) {
         goldImage = MathUtil.loadImage("gold");
      }

      if(goldNumImage == null) {
         goldNumImage = MathUtil.loadImage("goldnum");
      }

      if(hudIcons[0] == null) {
         hudIcons[0] = MathUtil.loadImage("hp");
      }

      if(hudIcons[1] == null) {
         hudIcons[1] = MathUtil.loadImage("mp");
      }

      if(hudIcons[2] == null) {
         hudIcons[2] = MathUtil.loadImage("exp");
      }

      if(hudIcons[3] == null) {
         hudIcons[3] = MathUtil.loadImage("ui");
      }

      roleImage = MathUtil.loadImage("role");
   }

   /**
    * Draws the bars, portrait, numbers, map name and gold; nothing is drawn before minMapId, and
    * the bar block only once the frame image in hudIcons[3] is loaded.
    */
   public static final void drawHud(Graphics g) {
      if(mapId < minMapId) {
         return;
      }

      MathUtil.fillAlphaRect(g, 0, 0, 240, 44, -2145834892);
      MathUtil.fillAlphaRect(g, 0, 298, 240, 22, -2145834892);
      sceneManager.drawTarget(Camera.targetX, Camera.targetY, g);
      sceneManager.drawOverlay(g);
      if(showInfo) {
         sceneManager.drawInfo(g);
      }

      g.drawImage(tishiImage, 120, 320, 33);
      PlayerActor hero = player;
      if(hudIcons[3] != null) {
         // Each bar is clipped to the stat's share of its width. 50 of 200 hit points shows 104 *
         // 50 / 200 = 26 pixels, and the mana and experience bars scale to 83 pixels the same way.
         g.setClip(54, 2, 104 * hero.stats[0] / hero.stats[1], 8);
         g.drawImage(hudIcons[0], 54, 2, 0);
         g.setClip(54, 15, 83 * hero.stats[2] / hero.stats[3], 7);
         g.drawImage(hudIcons[1], 54, 15, 0);
         g.setClip(54, 27, 83 * hero.stats[35] / hero.stats[11], 7);
         g.drawImage(hudIcons[2], 54, 27, 0);
         g.setClip(0, 0, 240, 320);
         g.drawImage(roleImage, 0, 0, 20);
         g.drawImage(hudIcons[3], 0, 0, 20);
         MathUtil.drawNumber(g, smallNumImage, hero.stats[0] + "/" + hero.stats[1], 106, 2, 17, 16);
         MathUtil.drawNumber(g, smallNumImage, hero.stats[2] + "/" + hero.stats[3], 95, 15, 17, 16);
         MathUtil.drawNumber(g, smallNumImage, hero.expText, 95, 26, 17, 16);
         MathUtil.drawOutlinedString(g, mapNames[mapId].trim(), 238, 62, 24, 64152, 4473157);
         g.drawImage(goldImage, 5, 65, 20);
         MathUtil.drawNumber(g, goldNumImage, hero.stats[14] + "", 27, 68, 20, 10);
      }
   }

   /**
    * Prepares a new game: zeroes every map variable not of type 0, resets all quest statuses to 0
    * and drops all saved actor snapshots.
    */
   public static final void clearSaveCache() {
      for(int i = 0; i < MapData.variables.length; ++i) {
         if(MapData.variableTypes[i] != 0) {
            MapData.variables[i] = 0;
         }
      }

      for(int i = 0; i < QuestData.all.length; ++i) {
         if(QuestData.all[i] != null) {
            QuestData.all[i].status = 0;
         }
      }

      savedActors.clear();
   }

   private static void unloadAnim() {
      AnimPlayer.stop();
      AnimPlayer.unload();
      System.gc();
   }

   private static void playAnim() {
      AnimPlayer.update();
   }

   private static void drawAnim(Graphics g) {
      clearScreen(g, 0);
      sceneManager.draw(g, Camera.x, Camera.y);
      AnimPlayer.draw(g);
   }

   private static void beginAnim() {
      AnimPlayer.begin();
   }

   public final void showNotify() {
   }

   /**
    * Losing the display stops music and pauses the game, except that music keeps going on the
    * loading screen and the purchase screen is not paused. The preload thread also idles while
    * paused.
    */
   public final void hideNotify() {
      if(Settings.soundOn && screenId != 3) {
         Music.stop();
      }

      if(screenId != 27) {
         paused = true;
      }

   }

   /**
    * questIndex is 1-based. questScroll starts at the box height, so the detail text scrolls in
    * from the bottom.
    */
   private static void initQuestBox() {
      Input.clear();
      curQuest = Quest.all[questIndex - 1];
      questTop = 0;
      questRow = 0;
      Ui.mainWindow = Ui.openWindow(questRect[1], questRect[2], questRect[3], questRect[4], 6, Ui.windowColor, 3);
      questScroll = questRect[4];
      Ui.sideWindow = Ui.openWindow(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, Ui.windowColor, 3);
   }

   private static void releaseQuestBox() {
      Input.clear();
      Ui.closeWindow(Ui.mainWindow);
      Ui.closeWindow(Ui.sideWindow);
   }

   /**
    * Handles the quest screen as a stack of modal states checked in order: accept text, completion
    * text, reward, accepted notice, completed notice, yes/no prompt, then the list itself. Status
    * 0 can be accepted (becomes 1), 99 is submitted (becomes 100, then reward shown), 100 and
    * others only show a notice. MapData.onQuestRewarded runs when the reward text is dismissed.
    */
   private static void updateQuestBox() {
      if(showingAcceptText) {
         if(Input.isPressed(16384)) {
            showingAcceptText = false;
            Ui.closeWindow(Ui.popupWindow);
            Ui.mainWindow = Ui.openWindow(questRect[1], questRect[2], questRect[3], questRect[4], 6, Ui.windowColor, 3);
            Ui.sideWindow = Ui.openWindow(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, Ui.windowColor, 3);
            return;
         }
      } else if(showingCompleteText) {
         if(Input.isPressed(16384)) {
            showingCompleteText = false;
            showingReward = true;
            return;
         }
      } else if(showingReward) {
         if(Input.isPressed(16384)) {
            showingReward = false;
            Ui.closeWindow(Ui.popupWindow);
            Ui.mainWindow = Ui.openWindow(questRect[1], questRect[2], questRect[3], questRect[4], 6, Ui.windowColor, 3);
            Ui.sideWindow = Ui.openWindow(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, Ui.windowColor, 3);
            MapData.onQuestRewarded(curQuest.questIds[questTop + questRow]);
            return;
         }
      } else if(questAccepted) {
         if(Input.isPressed(16384)) {
            questAccepted = false;
            return;
         }
      } else if(questCompleted) {
         if(Input.isPressed(16384)) {
            questCompleted = false;
            return;
         }
      } else if(acceptingQuest) {
         if(Input.isPressed(1)) {
            yesNoSel = 0;
         }

         if(Input.isPressed(2)) {
            yesNoSel = 1;
         }

         // Yes sets the quest to status 1 and swaps the list windows for the small text popup; no
         // just closes the prompt.
         if(Input.isPressed(16384)) {
            switch(yesNoSel) {
            case 0:
               QuestData.all[curQuest.questIds[questTop + questRow]].status = 1;
               acceptingQuest = false;
               yesNoSel = 0;
               showingAcceptText = true;
               Ui.closeWindow(Ui.mainWindow);
               Ui.closeWindow(Ui.sideWindow);
               Ui.popupWindow = Ui.openWindow(smallRect[1], smallRect[2], smallRect[3], smallRect[4], 6, Ui.windowColor, 3);
               break;
            case 1:
               acceptingQuest = false;
               yesNoSel = 0;
               break;
            default:
               break;
            }

            return;
         }
      } else {
         // Three rows are visible. questRow is the row and questTop the first visible quest, so
         // the selected quest is questTop + questRow. Moving past row 2 scrolls the list.
         if(Input.isPressed(1)) {
            questCompleted = false;
            questAccepted = false;
            if(questRow == 0) {
               if(questTop != 0) {
                  --questTop;
               }
            } else {
               --questRow;
            }
         } else if(Input.isPressed(2)) {
            questCompleted = false;
            questAccepted = false;
            if(questTop + questRow + 1 < curQuest.count) {
               if(questRow < 2) {
                  ++questRow;
               } else {
                  ++questTop;
               }
            }
         }

         if(Input.isPressed(16384)) {
            // The status of the quest under the cursor chooses what confirm does.
            if(QuestData.all[curQuest.questIds[questTop + questRow]].status == 0) {
               acceptingQuest = true;
            } else if(QuestData.all[curQuest.questIds[questTop + questRow]].status == 99) {
               QuestData.all[curQuest.questIds[questTop + questRow]].status = 100;
               showingCompleteText = true;
               Ui.closeWindow(Ui.mainWindow);
               Ui.closeWindow(Ui.sideWindow);
               Ui.popupWindow = Ui.openWindow(smallRect[1], smallRect[2], smallRect[3], smallRect[4], 6, Ui.windowColor, 3);
            } else if(QuestData.all[curQuest.questIds[questTop + questRow]].status == 100) {
               questCompleted = true;
            } else {
               questAccepted = true;
            }
         }

         if(Input.isPressed(8192)) {
            setScreen(16);
         }

      }
   }

   private static void drawQuestBox(Graphics g) {
      drawMainWorld(g);
      if(Ui.windowsReady) {
         if(showingAcceptText) {
            g.setColor(16711680);
            drawParagraph(g, QuestData.all[curQuest.questIds[questTop + questRow]].acceptText, smallRect, 16776960, 16776960, false);
         } else if(showingCompleteText) {
            g.setColor(16711680);
            drawParagraph(g, QuestData.all[curQuest.questIds[questTop + questRow]].completeText, smallRect, 16776960, 16776960, false);
         } else if(showingReward) {
            g.setColor(16711680);
            drawParagraph(g, "获得奖励：" + questRewardText(curQuest.questIds[questTop + questRow]), smallRect, 16776960, 16776960, false);
         } else {
            drawQuestList(g, questListRect, 16777215, 65535);
            drawQuestDetail(g, questRect, 16777215, 65535);
         }
      }
   }

   /**
    * Builds the reward line from up to four parts, where -32768 marks a part as absent, joining
    * present parts with commas. Stat types 1, 3, 4, 5, 14, 19 and 35 get their own labels; other
    * types add nothing. Items are named through Item.get, with category 1 for items and 0 for
    * equipment.
    */
   public static final String questRewardText(int questId) {
      QuestData quest = QuestData.all[questId];
      String text = "";
      if(quest.rewardType != -32768) {
         switch(quest.rewardType) {
         case 1:
            text = text + "最大生命+" + quest.rewardValue;
            break;
         case 3:
            text = text + "最大魔法+" + quest.rewardValue;
            break;
         case 4:
            text = text + "攻击力+" + quest.rewardValue;
            break;
         case 5:
            text = text + "防御力+" + quest.rewardValue;
            break;
         case 14:
            text = text + "金钱+" + quest.rewardValue;
            break;
         case 19:
            text = text + "等级+" + quest.rewardValue;
            break;
         case 35:
            text = text + "经验值+" + quest.rewardValue;
            break;
         default:
            break;
         }
      }

      if(quest.bonusType != -32768) {
         if(text != "") {
            text = text + ",";
         }

         switch(quest.bonusType) {
         case 1:
            text = text + "最大生命+" + quest.bonusValue;
            break;
         case 3:
            text = text + "最大魔法+" + quest.bonusValue;
            break;
         case 4:
            text = text + "攻击力+" + quest.bonusValue;
            break;
         case 5:
            text = text + "防御力+" + quest.bonusValue;
            break;
         case 14:
            text = text + "金钱+" + quest.bonusValue;
            break;
         case 19:
            text = text + "等级+" + quest.bonusValue;
            break;
         case 35:
            text = text + "经验值+" + quest.bonusValue;
            break;
         default:
            break;
         }
      }

      if(quest.itemId != -32768) {
         if(text != "") {
            text = text + ",";
         }

         Item item = Item.get((short)1, quest.itemId);
         text = text + item.getName() + "x" + quest.itemCount;
      }

      if(quest.equipId != -32768) {
         if(text != "") {
            text = text + ",";
         }

         Item item = Item.get((short)0, quest.equipId);
         text = text + item.getName() + "x" + quest.equipCount;
      }

      return text;
   }

   /**
    * Draws up to three quests starting at questTop, 20 pixels apart. The selected row uses the
    * selected colour, finished quests (status 100) grey, and the rest the text colour.
    */
   public static final void drawQuestList(Graphics g, int[] rect, int selectedColor, int textColor) {
      for(int i = 0; i < 3; ++i) {
         if(questTop + i >= curQuest.count) {
            return;
         }

         QuestData quest = QuestData.all[curQuest.questIds[questTop + i]];

         String line;
         if(quest.kind == 0) {
            // The sum is evaluated before the string joins, so questTop 2 and row 1 give the
            // number 4.
            line = questTop + i + 1 + "." + "主线:" + quest.title;
         } else {
            line = questTop + i + 1 + "." + "支线:" + quest.title;
         }

         if(questRow == i) {
            g.setColor(selectedColor);
            g.drawString(line, rect[1], rect[2] + i * 20, 0);
         } else if(quest.status == 100) {
            g.setColor(125, 125, 125);
            g.drawString(line, rect[1], rect[2] + i * 20, 0);
         } else {
            g.setColor(textColor);
            g.drawString(line, rect[1], rect[2] + i * 20, 0);
         }
      }

   }

   /**
    * Shows the notice or yes/no prompt if one is active, otherwise the quest description, status
    * and rewards scrolling upwards 2 pixels per frame.
    */
   public static final void drawQuestDetail(Graphics g, int[] rect, int selectedColor, int textColor) {
      if(questAccepted) {
         g.setColor(textColor);
         g.drawString("你已经接受了这个任务！", rect[1], rect[2], 0);
      } else if(questCompleted) {
         g.setColor(textColor);
         g.drawString("你已经完成了这个任务！", rect[1], rect[2], 0);
      } else if(acceptingQuest) {
         g.setColor(textColor);
         g.drawString(acceptPrompt, rect[1], rect[2], 0);
         switch(yesNoSel) {
         case 0:
            g.setColor(selectedColor);
            g.drawString("是", rect[1], rect[2] + 20, 0);
            g.setColor(textColor);
            g.drawString("否", rect[1], rect[2] + 40, 0);
            break;
         case 1:
            g.setColor(textColor);
            g.drawString("是", rect[1], rect[2] + 20, 0);
            g.setColor(selectedColor);
            g.drawString("否", rect[1], rect[2] + 40, 0);
            break;
         default:
            break;
         }

      } else {
         QuestData quest = QuestData.all[curQuest.questIds[questTop + questRow]];
         String status = "";
         switch(quest.status) {
         case 0:
            status = "未接受";
            break;
         case 1:
            status = "未完成";
            break;
         case 99:
            status = "已完成,未提交";
            break;
         case 100:
            status = "已完成";
            break;
         default:
            break;
         }

         String info = quest.description + "|" + "任务状态：" + status;
         String details = info + "|任务奖励：|" + questRewardText(curQuest.questIds[questTop + questRow]);
         g.setColor(textColor);
         // Once the text has scrolled entirely above the box, the scroll restarts at the box
         // height.
         int bottom = drawWrappedText(g, details, questScroll -= 2, rect, 20);
         if(-questScroll > bottom - rect[2]) {
            questScroll = rect[4];
         }

      }
   }

   /**
    * Wraps text to the rectangle width and draws each line at the scroll offset, clipped to the
    * rectangle, with anchor 17 centring and 20 left-aligning. Returns the y below the last line,
    * ignoring scroll; each line adds font height plus 2.
    */
   public static final int drawWrappedText(Graphics g, String text, int scroll, int[] rect, int anchor) {
      String line = null;
      int lineWidth = 0;
      int x = rect[1];
      int y = rect[2];
      int maxWidth = rect[3];
      int bottom = 0;
      int start = 0;

      // '|' forces a line break
      for(int i = 0; i < text.length(); ++i) {
         lineWidth += g.getFont().charWidth(text.charAt(i));
         if(text.charAt(i) == '|') {
            line = text.substring(start, i);
            start = i + 1;
            lineWidth = 0;
         } else if(lineWidth > maxWidth) {
            --i;
            line = text.substring(start, i + 1);
            lineWidth = 0;
            start = i + 1;
         } else if(i == text.length() - 1) {
            line = text.substring(start, i + 1);
            lineWidth = 0;
         }

         if(line != null) {
            g.setClip(rect[1], rect[2], rect[3], rect[4]);
            switch(anchor) {
            case 17:
               x = rect[1] + rect[3] / 2;
               g.drawString(line, x, y + scroll, anchor);
               break;
            case 20:
               g.drawString(line, x, y + scroll, anchor);
               break;
            default:
               break;
            }

            bottom = y += g.getFont().getHeight() + 2;
            line = null;
            g.setClip(0, 0, 240, 320);
         }
      }

      return bottom;
   }

   /**
    * Breaks text into lines at least 4 pixels narrower than the rectangle using the small system
    * font (SIZE_SMALL is 8), with '#' forcing a break. Lines start 2 pixels in and are one font
    * height apart, and the clip set here is left in place afterwards.
    */
   public static final void drawParagraph(Graphics g, String text, int[] rect, int color, int outlineColor, boolean outlined) {
      dlgFont = Font.getFont(0, 0, 8);
      int start = 0;
      int end = 0;
      int lineHeight = dlgFont.getHeight();
      int left = rect[1];
      int width = rect[3];
      int top = rect[2];
      int x = left + 2;
      g.setClip(rect[1], rect[2], rect[3], rect[4]);
      g.setFont(dlgFont);
      g.setColor(color);
      boolean finished = false;
      boolean hashBreak = false;
      int line = 0;

      // '#' forces a line break
      while(!finished) {
         // The end index grows until the substring is too wide, runs past the text, or reaches a
         // '#'.
         while(dlgFont.stringWidth(text.substring(start, end)) < width - 4) {
            ++end;
            if(end > text.length()) {
               finished = true;
               break;
            }

            if(end < text.length() && text.charAt(end) == '#') {
               hashBreak = true;
               break;
            }
         }

         // Without a '#', the last character added made the line too wide, so it is dropped from
         // this line.
         if(!hashBreak) {
            --end;
         }

         if(outlined) {
            drawOutlinedText(g, text.substring(start, end), x, top + line * lineHeight + 2, color, outlineColor, 0);
         } else {
            g.drawString(text.substring(start, end), x, top + line * lineHeight + 2, 20);
         }

         if(hashBreak) {
            ++end;
         }

         start = end;
         ++line;
         hashBreak = false;
      }

   }

   /**
    * Draws the text four times at 1-pixel offsets in the first colour, then once in place in the
    * second, giving an outline.
    */
   private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color, int anchor) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Cuts the selected label out of the menu strip: row menuIndex, 23 pixels tall, 21 pixels wide
    * per character, so a four-character label is 84 pixels. It is drawn centred at 120, 282.
    */
   private static void drawMenuSelect(Graphics g) {
      if(menuAnimTick == 0) {
         g.drawRegion(charImage, 0, menuIndex * 23, menuItems[menuIndex].length() * 21, 23, 0, 120, 282, 3);
      }

      menuAnimTick = 0;
   }

   /**
    * Draws the game list from the even entries of TextData.games with gameSel highlighted, and
    * under it the first description, scrolled inside its own frame.
    */
   private static void drawDownloadPage(Graphics g) {
      short[] box = new short[]{20, 20, 200, 280};
      Panel.drawBox(g, box, -802610135, 11265340);
      g.drawString("下载", 20, 300, 36);
      g.drawString("返回", 220, 300, 40);

      for(int i = 0; i < TextData.games.length / 2; ++i) {
         g.setColor(i == gameSel?65280:16777215);
         g.drawString(TextData.games[i * 2], 40, 40 + i * Fonts.lineHeight, 20);
      }

      box[0] = 30;
      box[1] = 190;
      box[2] = 180;
      box[3] = 90;
      g.setClip(box[0] - 2, box[1] - 2, box[2] + 4, box[3] + 4);
      Panel.drawFrame(g, box, 0);
      int textHeight;
      // Text taller than the frame scrolls up one pixel per frame and, once past its height,
      // restarts from just below the frame.
      if((textHeight = Panel.drawText(g, TextData.gameDescriptions[0], -textScroll, box, 17, 16777215, -1)) > box[3]) {
         ++textScroll;
         if(textScroll > textHeight) {
            textScroll = -box[3];
         }
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * Opens a popup centred on the screen. Widths over 250 become 242, text is wrapped 12 pixels
    * narrower than the box, and the height is the line count times line height plus 20. Width 200
    * with three lines of 16 gives x 20, height 68 and y 126.
    */
   public static final void showPopup(byte type, String text, short width) {
      short boxWidth = width > 250?242:width;
      popupShown = true;
      popupText = text;
      popupType = type;
      popupTime = 0;
      textLines = null;
      popupRect[0] = (short)(120 - boxWidth / 2);
      popupRect[2] = boxWidth;
      textLines = MathUtil.wrapText(text, Fonts.regular, popupRect[2] - 12);
      popupRect[3] = (short)(textLines.length * Fonts.lineHeight + 20);
      popupRect[1] = (short)(160 - popupRect[3] / 2);
   }

   public static final void hidePopup() {
      textLines = null;
      popupShown = false;
      popupText = null;
      popupType = -1;
   }

   /**
    * Type 1 boxes are always drawn; type 2 boxes only while popupTime is 5 or less. The text is
    * drawn afterwards, centred from 10 pixels below the top.
    */
   private static final void drawPopup(Graphics g) {
      if(popupText != null && popupType != -1) {
         int color = 0;
         switch(popupType) {
         case 1:
            Panel.drawBox(g, popupRect, 536870912, 16776960);
            color = 16776960;
            break;
         case 2:
            if(popupTime <= 5) {
               Panel.drawBox(g, popupRect, 805306368, 11265340);
            }

            color = 11265340;
            break;
         default:
            break;
         }

         MathUtil.drawLines(textLines, 120, popupRect[1] + 10, color, -1, 17);
      }
   }

   /**
    * Type 1 counts frames only on the play screen and hides after 31 frames, about 1.5 seconds,
    * returning false so the screen keeps running. Type 2 returns true, blocking the screen, until
    * any key dismisses it.
    */
   private static final boolean updatePopup() {
      switch(popupType) {
      case 1:
         if(screenId == 4) {
            popupTime = (byte)(popupTime <= 30?popupTime + 1:popupTime);
         }

         if(popupTime > 30) {
            hidePopup();
         }

         return false;
      case 2:
         if(Input.anyPressed()) {
            Input.clear();
            hidePopup();
         }
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Mask 20480 deletes both record stores, ignoring a store that cannot be deleted, writes a
    * fresh "CL_GAME_RL" record and starts the story; mask 8192 just closes the prompt.
    */
   private static void updateDeleteConfirm() {
      if(Input.isPressed(20480)) {
         try {
            RecordStore.deleteRecordStore("CL_GAME_TL");
            RecordStore.deleteRecordStore("CL_GAME_RL");
         } catch (RecordStoreException e) {
         }

         SaveData.save("CL_GAME_RL", 1);
         confirmDelete = false;
         startStory();
      } else if(Input.isPressed(8192)) {
         confirmDelete = false;
      }

   }

   /**
    * Drops the title images and wraps the story to 200 pixels if no lines are held yet. 12 lines
    * of 16 pixels give a storyHeight of 492.
    */
   private static void startStory() {
      showingStory = true;
      textScroll = 0;
      resetTitle();
      if(textLines == null) {
         textScroll = 0;
         textLines = MathUtil.wrapText(storyText, Fonts.regular, 200);
         storyHeight = textLines.length * Fonts.lineHeight + 300;
      }
   }

   /**
    * Clears the in-memory save state and starts a new game on map 0 through the loading screen.
    */
   private static void endStory() {
      textLines = null;
      storyImage1 = null;
      storyImage2 = null;
      showingStory = false;
      storyImage = null;
      clearSaveCache();
      pendingScreen = 0;
      setMapId(0);
   }

   /**
    * updateTitle also adds 1 before this, so the story advances two units per frame. With
    * storyHeight 492 it ends after about 239 frames, or at once on key mask 2048.
    */
   private static void updateStory() {
      ++textScroll;
      if(textScroll > storyHeight - 15 || Input.isPressed(2048)) {
         endStory();
      }

   }

   /**
    * Draws the picture and fade, then the story lines rising 3 pixels per 5 units from the bottom
    * of a clip band starting at y 205, and a skip hint at the bottom right.
    */
   private static void drawStory(Graphics g) {
      drawStoryFlash(g);
      g.setClip(0, 205, 240, 115 - Fonts.lineHeight);
      if(textLines != null) {
         MathUtil.drawLines(textLines, 120, 320 - textScroll * 3 / 5 - 15, 15838549, -1, 33);
      }

      g.drawImage(storyImage, 120, 205, 3);
      g.setColor(16777215);
      g.setClip(0, 295, 240, 320);
      g.drawString("按#键跳过", 240, 320, 40);
   }

   /**
    * Shows the first picture for the first half of the story and the second after the halfway
    * point, and starts fades whenever the counter hits a multiple of either derived period. With
    * storyHeight 492, half is 246, rounded down to 240, and the second period is 195 rounded down
    * to 192. Because storyHeight is at least 300, both periods stay positive.
    */
   private static void drawStoryFlash(Graphics g) {
      if(textScroll % (storyHeight >> 1 & -16) == 0) {
         flashAlpha = 255;
         flashPhase = 1;
      } else if(textScroll % ((storyHeight >> 1) - 51 & -16) == 0) {
         flashAlpha = 0;
         flashPhase = 2;
      }

      if(textScroll < (storyHeight >> 1) - 8) {
         g.drawImage(storyImage1, 120, 20, 17);
      } else if(textScroll > storyHeight >> 1) {
         g.drawImage(storyImage2, 120, 20, 17);
      }

      switch(flashPhase) {
      case 1:
         if(flashAlpha >= 0) {
            // The alpha sits in the top byte over black, so 255 covers the picture completely and
            // 0 leaves it fully visible.
            MathUtil.fillAlphaRect(g, 0, 20, 240, 180, flashAlpha << 24 | 0);
            flashAlpha = flashAlpha - 5 < 0?(short)0:(short)(flashAlpha - 5);
            return;
         }

         flashPhase = -1;
         return;
      case 2:
         if(flashAlpha <= 255) {
            MathUtil.fillAlphaRect(g, 0, 20, 240, 180, flashAlpha << 24 | 0);
            flashAlpha = flashAlpha + 5 > 255?(short)255:(short)(flashAlpha + 5);
            return;
         }

         flashPhase = -1;
         break;
      default:
         break;
      }

   }

   /**
    * getLoadStep and runLoadStep let the preload thread read and advance the private load state.
    */
   public static final int getLoadStep() {
      return loadStep;
   }

   public static final int runLoadStep() {
      return loadNextPhase();
   }

}
