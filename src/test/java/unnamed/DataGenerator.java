/*
 * Builds every byte of the game's data on the desktop and writes it under a root directory. Out
 * wraps a DataOutputStream over a growing buffer and adds chaining helpers for shorts, counted
 * lists and int-length blocks. parts packs byte arrays as a short count followed by blocks, and
 * maps nests one shared header part list and three map part lists inside map.bin. animations
 * writes the set names, one block per animation set, and the sets each map uses. Images are
 * flat-colour PNGs, one per name.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/resources: /bin/map.bin and /bin/animation.bin in the
 * layouts that Loader and Level describe, blank placeholder images of one flat colour each, and a
 * silent tune. Run: java -cp target/test-classes unnamed.DataGenerator src/main/resources
 */
public final class DataGenerator {
   /**
    * Set indices, also written as each set's image index and in the per-map set lists; their order
    * must match SETS and SET_COLOURS.
    */
   static final int PLAYER = 0, NPC = 1, DOOR = 2, TRIGGER = 3, SAVE = 4, WARRIOR = 5, SLASH = 6, JUMPER = 7, CASTER = 8, FIREBALL = 9, PORTRAIT = 10, SHOP = 11;
   static final String[] SETS = {"a_player", "a_npc", "a_door", "a_trigger", "a_save", "a_warrior", "a_slash", "a_jumper", "a_caster", "a_fireball", "a_portrait", "a_shop"};
   static final int[] SET_COLOURS = {0x3060ff, 0x40c040, 0x805020, 0x000000, 0xffff80, 0xc03030, 0xffffff, 0xff8000, 0x9040c0, 0xff4000, 0xe0c0a0, 0xffd700};

   public static void main(String[] args) throws IOException {
      // Without an argument the output goes to src/main/resources relative to the working
      // directory.
      File root = new File(args.length > 0 ? args[0] : "src/main/resources");
      write(new File(root, "bin/map.bin"), maps());
      write(new File(root, "bin/animation.bin"), animations());
      write(new File(root, "snd/0.mid"), new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xff, 0x2f, 0});
      // Each row is name, width, height and a hex RGB colour, parsed at the loop below.
      String[][] images = {{"fengmian", "240", "320", "203050"}, {"yun", "60", "20", "c0c0d0"}, {"MMchar", "84", "161", "ffcc00"},
            {"s_1", "200", "160", "402020"}, {"s_2", "200", "160", "202040"}, {"s_s", "240", "10", "806040"}, {"smallnum", "96", "8", "ffffff"},
            {"goldnum", "70", "9", "ffd700"}, {"loading_1", "184", "15", "30a0ff"}, {"die", "200", "100", "600000"}, {"needSound", "240", "40", "204060"},
            {"hh", "100", "100", "6080a0"}, {"tishi", "240", "20", "303030"}, {"xiaojiantou", "8", "8", "ffffff"}, {"gold", "16", "16", "ffd700"},
            {"hp", "104", "8", "ff0000"}, {"mp", "83", "7", "0040ff"}, {"exp", "83", "7", "00c000"}, {"ui", "50", "44", "404040"}, {"role", "44", "44", "e0c0a0"},
            {"pause", "120", "60", "406080"}, {"tile", "64", "16", "707070"}};
      for(int i = 0; i < images.length; ++i) {
         image(root, images[i][0], Integer.parseInt(images[i][1]), Integer.parseInt(images[i][2]), Integer.parseInt(images[i][3], 16));
      }

      for(int i = 0; i < SETS.length; ++i) {
         // Every animation set gets a 64 by 64 image named after it.
         image(root, SETS[i], 64, 64, SET_COLOURS[i]);
      }
   }

   static void image(File root, String name, int width, int height, int rgb) throws IOException {
      // TYPE_INT_RGB has no alpha, so every image written is fully opaque.
      BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            img.setRGB(x, y, rgb);
         }
      }

      File file = new File(root, "img/" + name + ".png");
      file.getParentFile().mkdirs();
      ImageIO.write(img, "png", file);
   }

   static void write(File file, byte[] bytes) throws IOException {
      file.getParentFile().mkdirs();
      FileOutputStream out = new FileOutputStream(file);
      out.write(bytes);
      out.close();
   }

   /** A growing byte array written as DataOutputStream writes. */
   static final class Out extends DataOutputStream {
      Out() {
         // The buffer sits in FilterOutputStream's protected field out, which is how bytes()
         // reaches it again.
         super(new ByteArrayOutputStream());
      }

      byte[] bytes() {
         return ((ByteArrayOutputStream)out).toByteArray();
      }

      /**
       * Each value is written as a big-endian 16-bit short, so values outside the short range keep
       * only their low 16 bits; returning this allows chaining.
       */
      Out shorts(int... values) throws IOException {
         for(int v : values) {
            writeShort(v);
         }
         return this;
      }

      Out counted(int... values) throws IOException {
         writeShort(values.length);
         return shorts(values);
      }

      /**
       * Example: a 3-byte array becomes a 4-byte length followed by the 3 bytes, 7 bytes in all.
       */
      Out block(byte[] bytes) throws IOException {
         writeInt(bytes.length);
         write(bytes);
         return this;
      }
   }

   /**
    * Example: two parts of 3 and 5 bytes give 2 + (4 + 3) + (4 + 5) = 18 bytes.
    */
   static byte[] parts(byte[]... parts) throws IOException {
      Out out = new Out();
      out.writeShort(parts.length);
      for(byte[] part : parts) {
         out.block(part);
      }
      return out.bytes();
   }

   static byte[] maps() throws IOException {
      Out flags = new Out();
      // A zero byte, then three shorts: the set count twice and the PORTRAIT index.
      flags.writeByte(0);
      flags.shorts(SETS.length, SETS.length, PORTRAIT);
      // types: player, character, door, trigger, save point, warrior, projectile, jumper, caster
      Out types = new Out().shorts(9, 1, 0, 2, 0, 3, 0, 5, 0, 6, 0, 22, 1, 4, 0, 12, 0, 21, 1);
      // A leading count of 4, then four pairs; the types list above is laid out the same way, with
      // 9 pairs.
      Out styles = new Out().shorts(4, 0, 0, 1, 1, 2, 0, 3, 0);
      Out variables = new Out();
      variables.writeShort(3);
      // One type byte per variable; only the two non-zero ones are stored by SaveData.save.
      variables.write(new byte[]{1, 2, 0});
      Out quests = new Out();
      quests.writeShort(2);
      // The eight trailing numbers follow QuestData's fields from rewardType to equipCount, with
      // -32768 for none.
      quest(quests, "击退怪物", 0, "村外的怪物威胁着村民，打倒它。", "请打倒村外的怪物。", "你打倒了怪物，村子安全了。", 1, 20, 14, 100, 0, 2, -32768, 0);
      quest(quests, "寻找遗迹", 1, "穿过森林，找到血母之巢。", "据说森林深处有一座遗迹。", "你找到了遗迹。", 35, 50, 4, 2, -32768, 0, 0, 1);
      // Then a count of one and a single counted list holding 0 and 1.
      quests.writeShort(1);
      quests.counted(0, 1);
      Out items = new Out();
      items.writeShort(1);
      items.writeUTF("铁剑");
      items.writeShort(1);
      items.writeUTF("生命药水");
      Out file = new Out();
      // Four blocks: the shared header part list, then maps 0, 1 and 2, each as a block.
      file.writeShort(4);
      file.block(parts(flags.bytes(), types.bytes(), styles.bytes(), variables.bytes(), quests.bytes(), items.bytes()));
      file.block(map0());
      file.block(map1());
      file.block(map2());
      return file.bytes();
   }

   static void quest(Out out, String title, int kind, String description, String accept, String complete, int... rewards) throws IOException {
      out.writeUTF(title);
      // Kind is a single byte, unlike the reward numbers, which are shorts.
      out.writeByte(kind);
      out.writeUTF(description);
      out.writeUTF(accept);
      out.writeUTF(complete);
      out.shorts(rewards);
   }

   /** A record of 55 shorts: type, set, flags, facing, layer, health, attack, action, x, y, script; then properties from offset 15. */
   static short[] actor(int type, int set, int flags, int facing, int layer, int health, int attack, int action, int x, int y, int script, int... properties) {
      short[] r = new short[55];
      // Offsets 10 to 13 are a box around the position, from (x - 40, y - 72) to (x + 40, y + 8).
      // Offset 14 is the script, which SpriteActor reads at record + 14.
      int[] head = {type, set, flags, facing, layer, health, attack, action, x, y, x - 40, y - 72, x + 40, y + 8, script};
      for(int i = 0; i < head.length; ++i) {
         r[i] = (short)head[i];
      }
      for(int i = 0; i < properties.length; i += 2) {
         // Properties come as pairs of 16384 + offset and value: 16403 puts its value at offset
         // 19. 16438 reaches offset 54, the last slot.
         r[properties[i] - 16384] = (short)properties[i + 1];
      }
      return r;
   }

   static byte[] tiles(int columns, int rows, int ground) throws IOException {
      Out out = new Out().shorts(columns, rows);
      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            // 65 sets bit 64, which TileMap.drawInfo marks on the overview map, and tile image 1.
            // Rows above ground stay 0, which drawTiles skips.
            out.writeByte(row >= ground ? 65 : 0);
         }
      }
      return out.bytes();
   }

   static byte[] scenes(short[][] actors, int[][][] events, String[][] options) throws IOException {
      Out out = new Out();
      out.writeShort(actors.length);
      for(short[] a : actors) {
         out.writeShort(a.length);
         for(short v : a) {
            out.writeShort(v);
         }
      }
      out.writeShort(events.length);
      for(int[][] e : events) {
         // An event is its single first value, then a byte-counted list of shorts, then each
         // further list as a counted list.
         out.writeShort(e[0][0]);
         out.writeByte(e[1].length);
         out.shorts(e[1]);
         for(int i = 2; i < e.length; ++i) {
            out.counted(e[i]);
         }
      }
      out.writeShort(options.length);
      for(String[] o : options) {
         out.writeUTF(o[0]);
         // Each option is its prompt, a zero short, a byte count of answers, then the answers.
         out.writeShort(0);
         out.writeByte(o.length - 1);
         for(int i = 1; i < o.length; ++i) {
            out.writeUTF(o[i]);
         }
      }
      return out.bytes();
   }

   /** Lines of text, each followed by its sign triples. */
   static byte[] dialogs(Object... lines) throws IOException {
      Out out = new Out();
      // Arguments alternate a String and an int[], so the count is half of them.
      out.writeShort(lines.length / 2);
      for(int i = 0; i < lines.length; i += 2) {
         out.writeUTF((String)lines[i]);
         out.counted((int[])lines[i + 1]);
      }
      return out.bytes();
   }

   /**
    * Code is numbers, ":name" marking where a label stands and "@name" for its index; the scripts
    * start at the labels named.
    */
   static byte[] scripts(Object[] code, String... names) throws IOException {
      java.util.Hashtable labels = new java.util.Hashtable();
      int size = 0;
      for(Object o : code) {
         if(o instanceof String && ((String)o).startsWith(":")) {
            // The first pass only finds label positions. A label takes no word itself, so it names
            // the index of the next number or reference. For {":a", 5, "@a"}, a is 0 and the words
            // are {5, 0}.
            labels.put(((String)o).substring(1), new Integer(size));
         } else {
            ++size;
         }
      }
      int[] words = new int[size];
      size = 0;
      for(Object o : code) {
         if(o instanceof Integer) {
            words[size++] = ((Integer)o).intValue();
         } else if(((String)o).startsWith("@")) {
            // A reference to a name never marked makes labels.get give null, and the unboxing
            // throws.
            words[size++] = ((Integer)labels.get(((String)o).substring(1))).intValue();
         }
      }
      int[] starts = new int[names.length];
      for(int i = 0; i < names.length; ++i) {
         // The order of names sets the script numbers. The actor records use 0 for the elder NPC,
         // 1 for the save point, 2 for the door, 4 for the trigger and 5 for the second NPC; 3,
         // death, is named by no actor here.
         starts[i] = ((Integer)labels.get(names[i])).intValue();
      }
      // Words are written as shorts, so each must fit in 16 bits.
      return new Out().counted(starts).counted(words).bytes();
   }

   static byte[] map0() throws IOException {
      // 100 columns by 25 rows, ground from row 22. Cell (row, column) sits at 4 + row * 100 +
      // column, past the two leading shorts that tiles() writes.
      byte[] grid = tiles(100, 25, 22);
      for(int c = 20; c <= 26; ++c) {
         // 66 is bit 64 with tile image 2: a ledge across columns 20 to 26 of row 18.
         grid[4 + 18 * 100 + c] = 66;
      }
      for(int r = 19; r <= 21; ++r) {
         // A two-wide block, columns 40 and 41 on rows 19 to 21, standing on the ground at row 22.
         grid[4 + r * 100 + 40] = grid[4 + r * 100 + 41] = 65;
      }
      for(int c = 10; c <= 14; ++c) {
         // 132 is 128 + 4. As a signed byte it passes drawTiles' mask of -128, so drawActorOverlay
         // draws tile image 4 over actors there. Bit 64 is clear, so the overview map does not
         // mark it.
         grid[4 + 21 * 100 + c] = (byte)132;
      }
      // 352 = 22 * 16, the top pixel of the ground row.
      int y = 352;
      short[][] actors = {
            actor(0, PLAYER, 12, 1, 5, 100, 10, 1, 40, y, -1),
            actor(1, NPC, 8, -1, 1, 0, 0, 0, 200, y, 0),
            actor(4, SAVE, 8, 1, 1, 0, 0, 0, 120, y, 1),
            actor(2, DOOR, 8, 1, 1, 0, 0, 0, 1560, y, 2),
            actor(5, WARRIOR, 72, -1, 2, 30, 5, 4, 760, y, -1, 16403, 1, 16404, 40, 16410, 3, 16412, 15, 16413, 25, 16414, 30, 16415, 55,
                  16416, 75, 16417, 85, 16418, 100, 16419, 100, 16420, 40, 16421, 10, 16422, 30, 16423, 30, 16424, 40, 16425, 5, 16426, 20,
                  16427, 10, 16428, 20, 16429, 15, 16430, 120, 16431, 30, 16432, 40, 16433, 50, 16434, 20, 16438, 5),
            actor(6, SLASH, 298, 1, 3, 1, 8, 8, 0, 0, -1),
            actor(7, JUMPER, 360, 1, 2, 20, 5, 0, 950, y, -1, 16399, 5, 16400, -8, 16401, 1, 16402, 1),
            actor(8, CASTER, 360, -1, 2, 10, 4, 3, 1200, 240, -1, 16404, 30, 16410, -1, 16438, 8),
            actor(6, FIREBALL, 298, 1, 3, 1, 6, 0, 0, 0, -1),
            actor(3, TRIGGER, 0, 1, 0, 0, 0, 0, 400, y, 4),
            actor(1, NPC, 28, -1, 1, 0, 0, 1, 500, y, 5, 16399, 0)};
      // These are the SLASH and FIREBALL records placed at (0, 0); their offsets 10 to 13 are
      // zeroed instead of keeping the box that actor() derived.
      actors[5][10] = actors[5][11] = actors[5][12] = actors[5][13] = 0;
      actors[8][10] = actors[8][11] = actors[8][12] = actors[8][13] = 0;
      // Two events that differ only in the sign of the second value of their last list.
      int[][][] events = {{{30}, {10}, {0, 2, 0, 2, 20, 0, 0, 1}}, {{30}, {10}, {0, -2, 0, 2, 20, 0, 0, 1}}};
      byte[] scenes = scenes(actors, events, new String[][]{{"你愿意帮助我们吗？", "愿意", "不愿意"}});
      byte[] dialogs = dialogs(
            "长老：瑞贝卡，你终于醒了。村外出现了怪物，大家都很害怕，连孩子们都不敢出门了。", new int[]{0, 2, 1, 3, 3, 0, 5, 1, 2, 13, 0, 0},
            "瑞贝卡：我该怎么做？", new int[]{0, 2, 1, 4, 3, 0},
            "（远处传来怪物的吼声……）", new int[0],
            "长老：请听我说。", new int[0],
            "长老：太好了，这些任务就拜托你了。", new int[0],
            "长老：那你自己小心吧。", new int[0],
            "游戏已保存。", new int[0],
            "任务目标完成，回去找长老吧。", new int[0],
            "卫兵：前面很危险，我陪你走一段。", new int[0],
            "长老：快去完成任务吧。", new int[0]);
      Object[] code = {
            ":elder", 4, 0, 0, "@again", 1, 0, 1, 0, 0, 0, 1, 0, -1, 1, 2, 1, 1, 1, -1, 0, -1, 2, 1, 2, 1, 0, 0, 3, 2, 0,
            3, 0, 0, "@no", 5, 0, 1, 1, 0, 1, 0, 0, 4, 6, 0, 0,
            ":no", 1, 0, 1, 0, 0, 5, 0,
            ":again", 1, 0, 1, 0, 0, 9, 6, 0, 0,
            ":save", 13, 11, 1, 6, 160, 0,
            ":door", 12, 1, 48, 272, 0, 0,
            ":death", 7, 0, 1, 99, 8, 0, 99, "@end", 11, 2, 7, 200, ":end", 0,
            ":trigger", 5, 1, 1, 9, 600, 200, 10, 0, 10, 9, 0, 9, -1, -1, 0,
            ":guard", 1, 0, 10, 0, 1, 8, 10, 1, 10, 9, 1};
      return parts(grid, scenes, dialogs, scripts(code, "elder", "save", "door", "death", "trigger", "guard"));
   }

   static byte[] map1() throws IOException {
      // 272 = 17 * 16, the top of the ground in both later maps. The doors carry scripts 0 and 1,
      // the two labels named below.
      short[][] actors = {actor(0, PLAYER, 12, 1, 5, 100, 10, 1, 48, 272, -1), actor(2, DOOR, 8, 1, 1, 0, 0, 0, 16, 272, 0), actor(2, DOOR, 8, 1, 1, 0, 0, 0, 600, 272, 1)};
      return parts(tiles(40, 20, 17), scenes(actors, new int[0][][], new String[0][]), dialogs(), scripts(new Object[]{":back", 12, 0, 1520, 352, 1, 0, ":on", 12, 2, 48, 272, 0, 0}, "back", "on"));
   }

   static byte[] map2() throws IOException {
      short[][] actors = {actor(0, PLAYER, 12, 1, 5, 100, 10, 1, 48, 272, -1), actor(2, DOOR, 8, 1, 1, 0, 0, 0, 16, 272, 0)};
      return parts(tiles(60, 20, 17), scenes(actors, new int[0][][], new String[0][]), dialogs(), scripts(new Object[]{":back", 12, 1, 560, 272, 1, 0}, "back"));
   }

   /** A frame: source rectangle at (0, 0) of w by h, anchor at the bottom centre, body, hit box, ticks. */
   static int[] frame(int w, int h, int[] hit, int ticks) {
      // Example: w 24, h 40 gives anchor (12, 40), so Sprite.drawFrame puts the bottom centre at
      // (x, y). The body runs from (-12, -40) to (12, 0), and offset 14 holds the ticks
      // Sprite.update waits per frame.
      int[] f = {0, 0, w, h, w / 2, h, -w / 2, -h, w / 2, 0, 0, 0, 0, 0, ticks};
      if(hit != null) {
         System.arraycopy(hit, 0, f, 10, 4);
      }
      return f;
   }

   static byte[] set(int image, int[][] frames, int[][] sequences) throws IOException {
      Out out = new Out();
      // Image index, frame count, then 15 shorts per frame, then the counted sequences.
      out.shorts(image, frames.length);
      for(int[] f : frames) {
         out.shorts(f);
      }
      out.writeShort(sequences.length);
      for(int[] s : sequences) {
         out.counted(s);
      }
      return out.bytes();
   }

   static int[][] same(int count, int... frames) {
      // Every row shares the one array passed in; the callers replace rows with new arrays rather
      // than changing them, so the sharing does no harm.
      int[][] s = new int[count][];
      for(int i = 0; i < count; ++i) {
         s[i] = frames;
      }
      return s;
   }

   static byte[] animations() throws IOException {
      Out out = new Out();
      out.writeShort(SETS.length);
      for(String name : SETS) {
         out.writeUTF(name);
      }
      // 22 warrior sequences default to frame 0 twice; each value must index one of the warrior's
      // five frames.
      int[][] warrior = same(22, 0, 0);
      warrior[0] = warrior[1] = warrior[2] = warrior[14] = new int[]{3, 3};
      warrior[8] = warrior[9] = warrior[10] = new int[]{1, 2, 0};
      warrior[21] = new int[]{4, 4};
      int[][] caster = same(7, 0);
      caster[0] = new int[]{1, 1};
      caster[3] = new int[]{0, 0};
      caster[4] = new int[]{0, 2, 0};
      caster[5] = new int[]{1, 1, 1};
      int[][] fireball = same(11, 0);
      fireball[4] = new int[]{1};
      int[] strike = frame(48, 40, new int[]{6, -36, 40, -6}, 3);
      // Unmirrored, the 48 px strike is drawn from 12 px behind the anchor to 36 px ahead. Its
      // body stays 24 px wide, from -12 to 12.
      strike[4] = strike[8] = 12;
      strike[6] = -12;
      int[] slash = frame(24, 30, new int[]{-12, 0, 12, 30}, 3);
      // Anchor y 0 puts the top of the slash frame at y instead of its bottom.
      slash[5] = 0;
      byte[][] sets = {
            set(PLAYER, new int[][]{frame(24, 40, null, 4), frame(24, 40, null, 2), strike, frame(24, 40, null, 2), frame(24, 40, null, 8)},
                  new int[][]{{4}, {0}, {0, 0}, {0}, {1, 2, 3}}),
            set(NPC, new int[][]{frame(24, 40, null, 6)}, same(3, 0)),
            set(DOOR, new int[][]{frame(24, 48, null, 8)}, same(1, 0)),
            set(TRIGGER, new int[][]{frame(32, 64, null, 8)}, same(1, 0)),
            set(SAVE, new int[][]{frame(16, 32, null, 8)}, same(1, 0)),
            set(WARRIOR, new int[][]{frame(24, 40, null, 4), frame(24, 40, null, 3), frame(24, 40, new int[]{14, -30, 18, -26}, 2), frame(24, 40, null, 4), frame(24, 20, null, 6)}, warrior),
            set(SLASH, new int[][]{slash}, same(11, 0)),
            set(JUMPER, new int[][]{frame(16, 16, new int[]{-8, -16, 8, 0}, 4)}, same(2, 0)),
            set(CASTER, new int[][]{frame(24, 32, null, 4), frame(24, 32, null, 3), frame(24, 32, new int[]{10, -30, 14, -26}, 1)}, caster),
            set(FIREBALL, new int[][]{frame(8, 8, new int[]{-12, -20, 12, 4}, 2), frame(12, 12, null, 3)}, fireball),
            set(PORTRAIT, new int[][]{frame(48, 64, null, 8)}, same(3, 0)),
            set(SHOP, new int[][]{frame(64, 64, null, 3)}, new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}})};
      out.writeShort(sets.length);
      for(byte[] s : sets) {
         out.block(s);
      }
      // Map 0 uses every set but SHOP; maps 1 and 2 use only PLAYER, DOOR and PORTRAIT.
      int[][] maps = {{PLAYER, NPC, DOOR, TRIGGER, SAVE, WARRIOR, SLASH, JUMPER, CASTER, FIREBALL, PORTRAIT}, {PLAYER, DOOR, PORTRAIT}, {PLAYER, DOOR, PORTRAIT}};
      out.writeShort(maps.length);
      for(int[] m : maps) {
         out.counted(m);
      }
      return out.bytes();
   }
}
