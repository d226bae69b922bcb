package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A piece of /bin/animation.bin: either an animation set (frames and sequences drawn from one
 * image) or one of the images that the sets draw from, loaded by prepare. The file:
 *
 * <pre>
 * short imageCount, UTF[imageCount] image names (MathUtil.loadImage)
 * short animationCount, per set: int length, then short image, short frameCount, per frame
 *       short[15] {source x, y, width, height, anchor x, y, body left, top, right, bottom,
 *       hit left, top, right, bottom, ticks} (boxes relative to the anchor, facing right;
 *       an empty hit box is no hit), short sequenceCount, per sequence: short n, short[n] frames
 * short mapCount, per map: short n, short[n] the sets the map uses
 * </pre>
 */
public final class Level {
   public short image;
   public short[][] frames;
   public short[][] sequences;
   public String name;
   public Image picture;
   private static short[][] mapSets;

   private Level() {
   }

   /** The sets that map uses. */
   public static final int[] animationsFor(int map) {
      // The map table is read from the file once, on first use.
      if(mapSets == null) {
         loadMapSets();
      }

      // A map past the table throws ArrayIndexOutOfBoundsException.
      short[] sets = mapSets[map];
      int[] ids = new int[sets.length];
      for(int i = 0; i < ids.length; ++i) {
         ids[i] = sets[i];
      }

      return ids;
   }

   private static void loadMapSets() {
      try {
         DataInputStream data = new DataInputStream(Level.class.getResourceAsStream("/bin/animation.bin"));
         // The image names and the sets are skipped, the sets by their length prefix, to reach the
         // map table at the end of the file.
         int images = data.readShort();
         for(int i = 0; i < images; ++i) {
            data.readUTF();
         }

         int sets = data.readShort();
         for(int i = 0; i < sets; ++i) {
            data.skipBytes(data.readInt());
         }

         mapSets = new short[data.readShort()][];
         for(int m = 0; m < mapSets.length; ++m) {
            mapSets[m] = new short[data.readShort()];
            for(int i = 0; i < mapSets[m].length; ++i) {
               mapSets[m][i] = data.readShort();
            }
         }

         data.close();
      } catch (IOException e) {
         throw new RuntimeException("animation.bin: " + e);
      }
   }

   /** The sets of map that the current map (Game.mapId) does not use. */
   public static final int[] releasableFor(int map) {
      // A set listed twice in map is returned twice.
      int[] old = animationsFor(map);
      int[] kept = animationsFor(Game.mapId);
      int count = 0;
      int[] ids = new int[old.length];

      for(int i = 0; i < old.length; ++i) {
         boolean shared = false;
         for(int k = 0; k < kept.length; ++k) {
            shared |= kept[k] == old[i];
         }

         if(!shared) {
            ids[count++] = old[i];
         }
      }

      int[] result = new int[count];
      System.arraycopy(ids, 0, result, 0, count);
      return result;
   }

   /**
    * Reads the sets in ids that are not loaded yet into animations, and makes an entry in images
    * for each image they draw from; prepare loads the pictures.
    */
   public static final void load(String path, int[] ids, Level[] animations, Level[] images) {
      try {
         DataInputStream data = new DataInputStream(Level.class.getResourceAsStream(path));
         String[] names = new String[data.readShort()];
         for(int i = 0; i < names.length; ++i) {
            names[i] = data.readUTF();
         }

         int sets = data.readShort();
         for(int id = 0; id < sets; ++id) {
            int length = data.readInt();
            boolean wanted = false;
            for(int i = 0; i < ids.length; ++i) {
               wanted |= ids[i] == id;
            }

            // A set already loaded is skipped, so ids may overlap earlier loads; animations is
            // indexed only for wanted ids.
            if(!wanted || animations[id] != null) {
               data.skipBytes(length);
            } else {
               Level set = new Level();
               set.image = data.readShort();
               // Fifteen shorts per frame, in the order the file format lists them.
               set.frames = new short[data.readShort()][15];
               for(int f = 0; f < set.frames.length; ++f) {
                  for(int k = 0; k < 15; ++k) {
                     set.frames[f][k] = data.readShort();
                  }
               }

               set.sequences = new short[data.readShort()][];
               for(int s = 0; s < set.sequences.length; ++s) {
                  set.sequences[s] = new short[data.readShort()];
                  for(int k = 0; k < set.sequences[s].length; ++k) {
                     set.sequences[s][k] = data.readShort();
                  }
               }

               animations[id] = set;
               // Several sets may share one image; only its name is recorded here, and the picture
               // waits for prepare.
               if(images[set.image] == null) {
                  images[set.image] = new Level();
                  images[set.image].name = names[set.image];
               }
            }
         }

         data.close();
      } catch (IOException e) {
         throw new RuntimeException(path + ": " + e);
      }
   }

   /** Loads every image entry whose picture is not loaded. */
   public static final void prepare(Level[] images) {
      for(int i = 0; i < images.length; ++i) {
         // loadImage returns null when the image fails, so that entry is tried again at the next
         // prepare.
         if(images[i] != null && images[i].picture == null) {
            images[i].picture = MathUtil.loadImage(images[i].name);
         }
      }
   }

   /** Frees the sets in ids, and the images that no loaded set draws from any more. */
   public static final void release(int[] ids, Level[] animations, Level[] images) {
      // The null check passes over duplicate ids and ids already freed.
      for(int i = 0; i < ids.length; ++i) {
         if(animations[ids[i]] != null) {
            animations[ids[i]].release();
            animations[ids[i]] = null;
         }
      }

      // Runs after the sets are freed so that their images count as unused; an image that no
      // loaded set draws from is freed even when no set in ids used it.
      for(int img = 0; img < images.length; ++img) {
         boolean used = false;
         for(int id = 0; id < animations.length; ++id) {
            used |= animations[id] != null && animations[id].image == img;
         }

         if(!used && images[img] != null) {
            images[img].release();
            images[img] = null;
         }
      }
   }

   public final void release() {
      // Drops only this object's references.
      frames = null;
      sequences = null;
      picture = null;
   }
}
