package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tiles of the current map, 16 px square. layer is the map loaded last. Outside the map the
 * sides and the bottom are solid, so nothing leaves it.
 */
public final class TileMap {
   public static TileMap layer;
   /** Set when the screen changes: the next update takes the view again. */
   public static boolean dirty;
   public int width;
   public int height;
   private int columns;
   private int rows;
   private byte[] tiles;
   private Image tileImage;
   private int firstColumn;
   private int firstRow;
   private Image buffer;
   private int infoTicks;

   public TileMap(Loader loader) {
      try {
         DataInputStream data = Loader.part(Loader.cache, 0);
         columns = data.readShort();
         rows = data.readShort();
         // One byte per tile, row after row: tile (c, r) is at r * columns + c.
         tiles = new byte[columns * rows];
         data.readFully(tiles);
      } catch (IOException e) {
         throw new RuntimeException("TileMap: " + e);
      }

      // For example, a 100 by 25 map is 1600 by 400 px.
      width = columns * 16;
      height = rows * 16;
      tileImage = MathUtil.loadImage("tile");
      layer = this;
   }

   public static final void reset() {
      // dirty is static, so the next map's first update rebuilds its buffer.
      layer = null;
      dirty = true;
   }

   public final int tileAt(int column, int row) {
      // Beyond the sides and below, the answer is 64, the solid bit drawInfo tests. Above the map
      // it is 0, empty. Inside, the byte is read unsigned.
      if(column < 0 || column >= columns || row >= rows) {
         return 64;
      } else {
         return row < 0 ? 0 : tiles[row * columns + column] & 255;
      }
   }

   /** Reads the scripts of map into MapData. */
   public static final void loadScript(int map) {
      try {
         DataInputStream data = Loader.part(Loader.cache, 3);
         MapData.scripts = EntityTypes.readShorts(data, data.readShort());
         MapData.scriptData = EntityTypes.readShorts(data, data.readShort());
      } catch (IOException e) {
         throw new RuntimeException("loadScript " + map + ": " + e);
      }
   }

   public final void release(boolean images) {
      // With images false, tileImage stays for the next use.
      tiles = null;
      buffer = null;
      if(images) {
         tileImage = null;
      }
   }

   /**
    * Redraws the view's tiles into the buffer when the view moved to other tiles, or when
    * redraw or dirty is set.
    */
   public final void update(int camX, int camY, boolean redraw) {
      // camX >> 4 is the tile column. Moves inside one tile keep the buffer, and draw shifts it
      // instead.
      if(redraw || dirty || firstColumn != camX >> 4 || firstRow != camY >> 4) {
         firstColumn = camX >> 4;
         firstRow = camY >> 4;
         dirty = false;
         if(buffer == null) {
            // 256 by 336 is the 240 by 320 screen plus one tile each way. That is 16 columns and
            // 21 rows, enough for part tiles at both edges.
            buffer = Image.createImage(256, 336);
         }

         Graphics g = buffer.getGraphics();
         g.setColor(0);
         g.fillRect(0, 0, 256, 336);
         // The origin -firstColumn * 16 puts the first column at buffer x 0.
         drawTiles(g, firstColumn, firstRow, firstColumn + 15, firstRow + 20, -firstColumn * 16, -firstRow * 16, 0);
      }
   }

   public final void resetView() {
      dirty = true;
      infoTicks = 0;
   }

   /** Tile (0, 0) lands at (originX, originY). */
   private void drawTiles(Graphics g, int left, int top, int right, int bottom, int originX, int originY, int mask) {
      for(int row = Math.max(0, top); row <= bottom && row < rows; ++row) {
         for(int column = Math.max(0, left); column <= right && column < columns; ++column) {
            int tile = tiles[row * columns + column];
            // The low 6 bits pick the 16 px image column, and 0 draws nothing. tile is
            // sign-extended, so mask -128 passes only bytes with bit 7 set: 132 reads as -124,
            // -124 & -128 is -128, and 132 & 63 is 4, giving source x 48.
            if((tile & mask) == mask && (tile & 63) != 0) {
               g.drawRegion(tileImage, ((tile & 63) - 1) * 16, 0, 16, 16, 0, column * 16 + originX, row * 16 + originY, 20);
            }
         }
      }
   }

   public final void draw(Graphics g, int camX, int camY) {
      g.setClip(0, 0, 240, 320);
      // The buffer starts at its first tile's edge. With camX 37, firstColumn is 2 and the buffer
      // goes to 32 - 37 = -5.
      g.drawImage(buffer, firstColumn * 16 - camX + Offsets.x, firstRow * 16 - camY + Offsets.y, 20);
   }

   /** Draws the tiles marked to stand in front over the actor's body, on Game.currentGraphics. */
   public final void drawActorOverlay(Entity actor) {
      actor.fillBounds(1, Entity.bounds);
      // The body's pixel box >> 4 gives the tile range. Mask -128 keeps only the front tiles.
      drawTiles(Game.currentGraphics, Entity.bounds[0] >> 4, Entity.bounds[1] >> 4, Entity.bounds[2] >> 4, Entity.bounds[3] >> 4, Offsets.x - Camera.x, Offsets.y - Camera.y, -128);
   }

   /** A cross on the camera target, shown while debugging. */
   public final void drawTarget(int x, int y, Graphics g) {
      if(Debug.enabled) {
         g.setColor(16711680);
         g.drawLine(x - Camera.x - 4, y - Camera.y, x - Camera.x + 4, y - Camera.y);
         g.drawLine(x - Camera.x, y - Camera.y - 4, x - Camera.x, y - Camera.y + 4);
      }
   }

   /** Tells of a level gained, for 40 frames. */
   public final void drawOverlay(Graphics g) {
      if(PlayerActor.levelUp) {
         MathUtil.drawOutlinedString(g, "升 级 !", 120, 100, 17, 16776960, 0);
         // Counts draws, so the message lasts 40 drawn frames.
         if(++infoTicks > 40) {
            PlayerActor.levelUp = false;
            infoTicks = 0;
         }
      }
   }

   /** The whole map, two pixels a tile, with the player on it. */
   public final void drawInfo(Graphics g) {
      // Two px a tile, centred on (120, 160): a 100-column map starts at x 20 and is 200 px wide.
      int left = 120 - columns;
      int top = 160 - rows;
      g.setColor(0);
      g.fillRect(left - 2, top - 2, columns * 2 + 4, rows * 2 + 4);
      g.setColor(8421504);

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            if((tiles[row * columns + column] & 64) != 0) {
               g.fillRect(left + column * 2, top + row * 2, 2, 2);
            }
         }
      }

      g.setColor(16711680);
      // posX is 8.8 fixed point. >> 8 gives pixels, / 16 gives tiles and * 2 gives map px,
      // together >> 11. For example, 10240 (40 px) gives 5.
      g.fillRect(left + (Game.player.posX >> 11) - 1, top + (Game.player.posY >> 11) - 2, 3, 3);
   }
}
