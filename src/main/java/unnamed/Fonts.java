package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {
   /**
    * Arguments are the MIDP face, style and size constants: system face, plain (0) or bold (1),
    * small (8) or large (16).
    */
   public static final Font regular = Font.getFont(0, 0, 8);
   public static final Font bold = Font.getFont(0, 1, 8);
   public static final Font large = Font.getFont(0, 1, 16);
   public static final short lineHeight = (short)regular.getHeight();
   public static final short charWidth = (short)regular.charWidth('国');
   /** Text colours by the colour index of a text style; index 0 is white. */
   public static final int[] colors = new int[]{16777215, 16764672, 65535, 16711680, 65280};
   /** Soft key labels: OK and back. */
   public static final String[] softKeys = new String[]{"确定", "返回"};
   public static final int[] heights = new int[]{20, lineHeight, lineHeight + 4};
}
