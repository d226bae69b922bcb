/*
 * Keeps up to eight windows and sixteen effects in fixed static slots, stepped once a frame by
 * update. A window takes the first free slot. Its step counts up to its speed while opening, and
 * down to zero after hideWindow marks it closing. It is drawn width*step/speed wide, centred on
 * its full box. windowsReady is false from an openWindow until an update in which every opening
 * window has reached full size. Effects live six frames, drawn as growing circles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Windows that grow open over speed frames and shrink away when hidden, and short-lived effects:
 * dust on the ground, sparks in the world, and drifting lights on the title.
 */
public final class Ui {
   public static int mainWindow = -1;
   public static int sideWindow = -1;
   public static int popupWindow = -1;
   public static final int windowColor = -1073737664;
   public static boolean windowsReady;
   public static long frameTime;
   public static boolean slowMotion;
   public static int offsetX;
   public static int offsetY;
   /**
    * Eight slots: openWindow gives -1 when all are taken, and closeWindow and hideWindow ignore
    * -1.
    */
   private static final int[][] windows = new int[8][];
   /**
    * Sixteen slots: addEffect drops a new effect without notice when all are in use.
    */
   private static final int[][] effects = new int[16][];
   private static int titleTick;

   public static final long currentTime() {
      return System.currentTimeMillis();
   }

   /** Window fields: x, y, width, height, colour, speed, step, closing. */
   public static final int openWindow(int x, int y, int width, int height, int style, int argb, int speed) {
      for(int id = 0; id < windows.length; ++id) {
         if(windows[id] == null) {
            // Speed is kept at least 1 so drawWindows never divides by zero; step starts at 0, so
            // nothing is drawn before the first update.
            windows[id] = new int[]{x, y, width, height, argb, Math.max(1, speed), 0, 0};
            windowsReady = false;
            return id;
         }
      }

      return -1;
   }

   public static final void closeWindow(int id) {
      if(id >= 0) {
         windows[id] = null;
      }
   }

   public static final void hideWindow(int id) {
      if(id >= 0 && windows[id] != null) {
         windows[id][7] = 1;
      }
   }

   /** Once a frame: steps the windows and the effects. */
   public static final void update() {
      windowsReady = true;

      for(int id = 0; id < windows.length; ++id) {
         int[] w = windows[id];
         if(w != null) {
            if(w[7] != 0) {
               // A closing window shrinks one step a frame and frees its slot at zero. At speed 4
               // fully open it goes 3, 2, 1, 0 and is freed on the fourth update.
               if(--w[6] <= 0) {
                  windows[id] = null;
               }
            } else if(w[6] < w[5]) {
               ++w[6];
               // A window that reaches full size on this step does not hold readiness back; one
               // still short of it does.
               windowsReady = w[6] >= w[5] && windowsReady;
            }
         }
      }

      for(int i = 0; i < effects.length; ++i) {
         // Field 3 is the life, set to 6 by addEffect, so an effect is freed on its sixth update.
         if(effects[i] != null && --effects[i][3] <= 0) {
            effects[i] = null;
         }
      }
   }

   public static final void drawWindows(Graphics g) {
      g.setClip(0, 0, 240, 320);

      for(int id = 0; id < windows.length; ++id) {
         int[] w = windows[id];
         if(w != null) {
            // Example: width 100, speed 4, step 1 gives 25 px, placed (100 - 25) / 2 = 37 px in
            // from the window's left edge.
            int width = w[2] * w[6] / w[5];
            int height = w[3] * w[6] / w[5];
            if(width > 0 && height > 0) {
               short[] box = new short[]{(short)(w[0] + (w[2] - width) / 2 + offsetX), (short)(w[1] + (w[3] - height) / 2 + offsetY), (short)width, (short)height};
               Panel.drawBox(g, box, w[4], 11265340);
            }
         }
      }
   }

   public static final void reset() {
      for(int id = 0; id < windows.length; ++id) {
         windows[id] = null;
      }

      // With every slot cleared nothing is growing, so readiness is true again.
      windowsReady = true;
      slowMotion = false;
      clearEffects();
   }

   /** An effect at world pixel (x, y) on layer 0 (ground) or 1 (world). */
   public static final void addEffect(int x, int y, int layer) {
      for(int i = 0; i < effects.length; ++i) {
         if(effects[i] == null) {
            effects[i] = new int[]{x, y, layer, 6};
            return;
         }
      }
   }

   public static final void clearEffects() {
      for(int i = 0; i < effects.length; ++i) {
         effects[i] = null;
      }
   }

   private static void drawEffects(Graphics g, int layer, int color) {
      g.setColor(color);

      for(int i = 0; i < effects.length; ++i) {
         int[] e = effects[i];
         if(e != null && e[2] == layer) {
            // The radius grows as the life runs down: 6 px at life 6, up to 11 px at life 1. The
            // arc is centred on the effect's world point mapped to the screen through Camera and
            // Offsets.
            int size = 12 - e[3];
            g.drawArc(e[0] - Camera.x + Offsets.x - size, e[1] - Camera.y + Offsets.y - size, size * 2, size * 2, 0, 360);
         }
      }
   }

   public static final void drawGroundEffects(Graphics g) {
      drawEffects(g, 0, 13421772);
   }

   public static final void drawWorldEffects(Graphics g) {
      drawEffects(g, 1, 16776960);
   }

   /** Lights drifting up over the lower part of the title. */
   public static final void drawTitleEffects(Graphics g) {
      ++titleTick;
      g.setColor(16764672);

      for(int i = 0; i < 6; ++i) {
         // Each light moves right one pixel every three ticks and wraps at 240. It rises two
         // pixels a tick within a band from 201 to 320. The factors 53 and 37 spread the six
         // lights apart.
         int x = (i * 53 + titleTick / 3) % 240;
         int y = 320 - (i * 37 + titleTick * 2) % 120;
         g.fillRect(x, y, 2, 2);
      }
   }
}
