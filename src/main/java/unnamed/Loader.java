package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads /bin/map.bin, big-endian as DataInputStream reads it:
 *
 * <pre>
 * file:    short sectionCount, then per section: int length, byte[length]
 *          section 0 holds the common tables, section m + 1 map m
 * section: short partCount, then per part: int length, byte[length]
 *
 * common part 0 (EntityTypes.loadCommon): byte flags, short animationCount, short imageCount,
 *          short portraitAnim
 * common part 1 (EntityTypes.loadActorTables): short typeCount, per type: short kind (the class
 *          id that Game.initActorOfClass builds), short typeFlags (1: can be hit)
 * common part 2 (EntityTypes.loadTextStyles): short count, per style: short colour, short font
 * common part 3 (MapData.init): short count, byte[count] variable types
 * common part 4 (MapData.init): short count, per quest: UTF title, byte kind, UTF description,
 *          UTF acceptText, UTF completeText, short rewardType, rewardValue, bonusType,
 *          bonusValue, itemId, itemCount, equipId, equipCount (-32768: none); then short count,
 *          per quest list: short n, short[n] quest ids
 * common part 5 (MapData.init): per item kind (0 equipment, 1 items): short n, UTF[n] names
 *
 * map part 0 (TileMap): short columns, short rows, byte[columns * rows] tiles, row by row;
 *          a tile is its picture (low 6 bits, 0 none), 64 solid, 128 drawn over actors
 * map part 1 (EntityTypes.loadScenes): short actorCount, per actor: short n, short[n] record
 *          (offsets: 0 type, 1 animation set, 2 flags, 3 facing, 4 layer, 5 health, 6 attack,
 *          7 action, 8 x, 9 y, 10-13 activation rect {left, top, right, bottom} in pixels,
 *          14 script (-1 none), 15.. properties read as 0x4000 | offset);
 *          short eventCount, per event: short length, byte n, short[n] actor ids, per actor:
 *          short k, short[k] keyframes of {step, dx, dy, animation (-1 keeps)};
 *          short groupCount, per option group: UTF title, short n, short[n] sign triples,
 *          byte n, UTF[n] options
 * map part 2 (MapData.load): short count, per dialog line: UTF text, short n, short[n] sign
 *          triples {position, type, argument}
 * map part 3 (TileMap.loadScript): short count, short[count] script starts, short length,
 *          short[length] script code (see MapData.runScript)
 * </pre>
 */
public final class Loader {
   /**
    * One shared instance, while the cached sections are static and shared by all callers.
    */
   private static Loader instance;
   /** The section of the map loaded last. */
   public static byte[] cache;
   private static byte[] common;

   public static final Loader getInstance() {
      if(instance == null) {
         instance = new Loader();
      }

      return instance;
   }

   public final void load(int map, String path) {
      // Section 0 holds the common tables, so map m is section m + 1; for example map 0 reads
      // section 1.
      cache = section(path, map + 1);
   }

   /** Part n of the common section, read from the file once. */
   public static final DataInputStream common(int part) throws IOException {
      if(common == null) {
         // Kept for the life of the program; later calls only parse the cached bytes.
         common = section("/bin/map.bin", 0);
      }

      return part(common, part);
   }

   public static final byte[] section(String path, int index) {
      try {
         InputStream in = Loader.class.getResourceAsStream(path);
         DataInputStream data = new DataInputStream(in);
         // The section count is skipped and never checked; an index past the end fails with
         // EOFException, rethrown as RuntimeException.
         data.readShort();

         for(int i = 0; i < index; ++i) {
            data.skipBytes(data.readInt());
         }

         byte[] bytes = new byte[data.readInt()];
         // Reads the whole section or throws EOFException.
         data.readFully(bytes);
         data.close();
         return bytes;
      } catch (IOException e) {
         throw new RuntimeException(path + " section " + index + ": " + e);
      }
   }

   public static final DataInputStream part(byte[] section, int index) throws IOException {
      DataInputStream data = new DataInputStream(new ByteArrayInputStream(section));
      // The part count, also unchecked.
      data.readShort();

      for(int i = 0; i < index; ++i) {
         data.skipBytes(data.readInt());
      }

      // The wanted part's length, so the stream starts at its first byte. The stream is not
      // bounded to the part: reading past its end runs into the next part.
      data.readInt();
      return data;
   }
}
