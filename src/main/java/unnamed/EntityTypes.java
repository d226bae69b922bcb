/*
 * Reads the common tables (game flags and counts, actor type kinds and flags, text styles) and
 * each map's actors, events and option groups from streams Loader supplies, into static arrays
 * that other classes read directly. A single lazily created instance runs the loaders, and each
 * loader turns an IOException into a RuntimeException that names it. loadScenes packs every actor
 * record into one actorData array, with actorOffsets holding each record's start, and sizes Game's
 * per-actor tables to the actor count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The tables of actor types, text styles and animations, and the actors, events and options of
 * the current map. Loader describes where each comes from in /bin/map.bin.
 */
public final class EntityTypes {
   private static EntityTypes instance;
   /** Game-wide flag bits. */
   public static byte flags;
   public static int animationCount;
   public static Level[] animations;
   public static Level[] animImages;
   public static short portraitAnim;
   /** Per type: the class id, and type flag bits (1: can be hit). */
   public static short[] kinds;
   public static short[] typeFlags;
   public static short[][] textStyles;
   public static int actorCount;
   public static short[] actorData;
   public static int[] actorOffsets;
   public static int eventCount;
   public static short[] eventLengths;
   public static byte[] eventActorCounts;
   public static short[][] eventActors;
   public static short[][][] eventScripts;
   public static String[] optionTitles;
   public static short[][] optionSigns;
   public static String[][] optionTexts;
   public static int[] optionResults;

   public static final EntityTypes getInstance() {
      if(instance == null) {
         instance = new EntityTypes();
      }

      return instance;
   }

   /**
    * Reads count shorts in big-endian order; a count of zero gives an empty array, and a negative
    * one throws NegativeArraySizeException.
    */
   static short[] readShorts(DataInputStream data, int count) throws IOException {
      short[] values = new short[count];
      for(int i = 0; i < count; ++i) {
         values[i] = data.readShort();
      }

      return values;
   }

   public final void loadCommon() {
      try {
         DataInputStream data = Loader.common(0);
         flags = data.readByte();
         animationCount = data.readShort();
         animations = new Level[animationCount];
         // Only sized here from the stream's count; its slots stay null until a set is loaded into
         // them.
         animImages = new Level[data.readShort()];
         portraitAnim = data.readShort();
      } catch (IOException e) {
         throw new RuntimeException("loadCommon: " + e);
      }
   }

   public final void loadActorTables() {
      try {
         DataInputStream data = Loader.common(1);
         int count = data.readShort();
         kinds = new short[count];
         typeFlags = new short[count];
         for(int i = 0; i < count; ++i) {
            kinds[i] = data.readShort();
            typeFlags[i] = data.readShort();
         }
      } catch (IOException e) {
         throw new RuntimeException("loadActorTables: " + e);
      }
   }

   public final void loadTextStyles() {
      try {
         DataInputStream data = Loader.common(2);
         textStyles = new short[data.readShort()][];
         for(int i = 0; i < textStyles.length; ++i) {
            // Each style is exactly two shorts, with no length prefix.
            textStyles[i] = readShorts(data, 2);
         }
      } catch (IOException e) {
         throw new RuntimeException("loadTextStyles: " + e);
      }
   }

   /**
    * Reads the actors, events and option groups of the map that Loader holds, and allocates
    * Game's per-actor tables for them.
    */
   public final void loadScenes(int map) {
      try {
         DataInputStream data = Loader.part(Loader.cache, 1);
         actorCount = data.readShort();
         actorOffsets = new int[actorCount];
         short[][] records = new short[actorCount][];
         int size = 0;
         // Each record is a length-prefixed run of shorts, and each offset is the sum of the
         // lengths before it: lengths 10, 12 and 8 give offsets 0, 10 and 22 and a size of 30.
         for(int i = 0; i < actorCount; ++i) {
            records[i] = readShorts(data, data.readShort());
            actorOffsets[i] = size;
            size += records[i].length;
         }

         // The records are copied in a second pass, because the total size is known only after the
         // last length has been read.
         actorData = new short[size];
         for(int i = 0; i < actorCount; ++i) {
            System.arraycopy(records[i], 0, actorData, actorOffsets[i], records[i].length);
         }

         Game.actorIndexById = new short[actorCount];
         Game.actorMasks = new long[actorCount];
         eventCount = data.readShort();
         eventLengths = new short[eventCount];
         eventActorCounts = new byte[eventCount];
         eventActors = new short[eventCount][];
         eventScripts = new short[eventCount][][];
         // Each event is a length, an actor count byte (read signed), that many actor shorts, and
         // then one length-prefixed keyframe script per actor, which Entity.updateEvent reads four
         // shorts per keyframe.
         for(int e = 0; e < eventCount; ++e) {
            eventLengths[e] = data.readShort();
            eventActorCounts[e] = data.readByte();
            eventActors[e] = readShorts(data, eventActorCounts[e]);
            eventScripts[e] = new short[eventActorCounts[e]][];
            for(int i = 0; i < eventActorCounts[e]; ++i) {
               eventScripts[e][i] = readShorts(data, data.readShort());
            }
         }

         int groups = data.readShort();
         optionTitles = new String[groups];
         optionSigns = new short[groups][];
         optionTexts = new String[groups][];
         // Only allocated here, so every result starts at zero; the stream carries no value for
         // it.
         optionResults = new int[groups];
         for(int g = 0; g < groups; ++g) {
            // readUTF expects a two-byte length followed by modified UTF-8.
            optionTitles[g] = data.readUTF();
            optionSigns[g] = readShorts(data, data.readShort());
            optionTexts[g] = new String[data.readByte()];
            for(int i = 0; i < optionTexts[g].length; ++i) {
               optionTexts[g][i] = data.readUTF();
            }
         }
      } catch (IOException e) {
         // map appears only in this message; the data comes from whatever Loader.cache holds.
         throw new RuntimeException("loadScenes " + map + ": " + e);
      }
   }
}
