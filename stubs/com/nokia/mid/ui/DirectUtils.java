package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out the
 * DirectGraphics of a Graphics, one per Graphics object.
 */
public final class DirectUtils {
   private static Graphics last;
   private static DirectGraphics direct;

   public static DirectGraphics getDirectGraphics(Graphics g) {
      if(g != last) {
         last = g;
         // This object has no methods, unlike the Nokia UI API's DirectGraphics.
         direct = new DirectGraphics() {
         };
      }

      return direct;
   }
}
