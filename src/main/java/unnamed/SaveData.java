/*
 * Saves and restores the game in MIDP record stores, one record per call, as DataOutputStream
 * bytes read back in the same order. save builds the whole record in memory before opening the
 * store, then writes it with addRecord or setRecord. load reads one record. For the world store it
 * parses every field into locals before touching Game, MapData or QuestData, so a short record
 * changes nothing. For the role store it copies the stats into saved. Errors are printed and
 * become false, or no write.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The save in two record stores. CL_GAME_TL holds the world: byte map, int x, int y (8.8),
 * short n and the n variables of non-zero type, short n and the n quest statuses as bytes, short
 * n and n saved actors (int key, short k, short[k] values). CL_GAME_RL holds the role: short n,
 * int[n] stats. saved holds what was loaded last.
 */
public final class SaveData {
   /**
    * Shared holder of the last load: load fills x and y from the world record and stats from the
    * role record.
    */
   public static final SaveData saved = new SaveData();
   public int x;
   public int y;
   /**
    * Forty slots: a role record with more stats makes load's arraycopy throw, so nothing is copied
    * and load gives false; a record with fewer stats leaves the remaining slots as they were.
    */
   public int[] stats = new int[40];

   public static final boolean exists() {
      try {
         // Opened without create, so a store that was never written throws and the catch reports
         // false.
         RecordStore store = RecordStore.openRecordStore("CL_GAME_TL", false);
         boolean found = store.getNumRecords() > 0;
         store.closeRecordStore();
         return found;
      } catch (Exception e) {
         return false;
      }
   }

   /** Reads record of store; a missing or short record loads nothing and gives false. */
   public static final boolean load(String name, int record) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         byte[] bytes;
         // The finally closes the store even when getRecord throws for a record id that isn't
         // there.
         try {
            bytes = store.getRecord(record);
         } finally {
            store.closeRecordStore();
         }

         DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
         // The role record is only a short count followed by that many ints.
         if(name.equals("CL_GAME_RL")) {
            int[] stats = new int[data.readShort()];
            for(int i = 0; i < stats.length; ++i) {
               stats[i] = data.readInt();
            }

            System.arraycopy(stats, 0, saved.stats, 0, stats.length);
            return true;
         }

         // Read in exactly the order save writes the world record: map, x, y, variables, quests,
         // actors.
         int map = data.readByte();
         int x = data.readInt();
         int y = data.readInt();
         // Only variables of non-zero type were written, so this count is the count of those, not
         // of all variables.
         int[] variables = new int[data.readShort()];
         for(int i = 0; i < variables.length; ++i) {
            variables[i] = data.readInt();
         }

         byte[] quests = new byte[data.readShort()];
         data.readFully(quests);
         Hashtable actors = new Hashtable();
         // Keys are kept as decimal strings of the int, which is what save turns back with
         // Integer.parseInt.
         for(int n = data.readShort(); n > 0; --n) {
            String key = String.valueOf(data.readInt());
            actors.put(key, EntityTypes.readShorts(data, data.readShort()));
         }

         // Applying starts only here, after the last read, so an EOFException in the middle leaves
         // the running game untouched.
         Game.mapId = map;
         saved.x = x;
         saved.y = y;
         int v = 0;
         // The v-th saved value goes to the v-th variable of non-zero type, so the types must
         // match those at save time. With types {1, 2, 0}, values[0] and values[1] go to variables
         // 0 and 1, and variable 2 keeps its value.
         for(int i = 0; i < MapData.variables.length; ++i) {
            if(MapData.variableTypes[i] != 0) {
               MapData.variables[i] = variables[v++];
            }
         }

         for(int i = 0; i < quests.length; ++i) {
            // The mask reads the byte as unsigned; the statuses 0, 1, 99 and 100 all fit in a byte
            // either way.
            QuestData.all[i].status = quests[i] & 255;
         }

         // The whole table is replaced, so actors saved before the load are dropped.
         Game.savedActors = actors;
         return true;
      } catch (Exception e) {
         System.out.println("SaveData.load " + name + ": " + e);
         return false;
      }
   }

   /** Writes the game into record of store. The role written on the title is a new game's. */
   public static final void save(String name, int record) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(bytes);
         if(name.equals("CL_GAME_RL")) {
            int[] stats = Game.screenId == 2 ? PlayerActor.START : Game.player.stats;
            data.writeShort(stats.length);
            for(int i = 0; i < stats.length; ++i) {
               data.writeInt(stats[i]);
            }
         } else {
            data.writeByte(Game.mapId);
            data.writeInt(Game.player.posX);
            data.writeInt(Game.player.posY);
            // The count must precede the values, so it is found first with the same test the
            // writing loop uses; the two loops therefore always agree.
            int count = 0;
            for(int i = 0; i < MapData.variables.length; ++i) {
               if(MapData.variableTypes[i] != 0) {
                  ++count;
               }
            }

            data.writeShort(count);
            for(int i = 0; i < MapData.variables.length; ++i) {
               if(MapData.variableTypes[i] != 0) {
                  data.writeInt(MapData.variables[i]);
               }
            }

            data.writeShort(QuestData.all.length);
            for(int i = 0; i < QuestData.all.length; ++i) {
               data.writeByte(QuestData.all[i].status);
            }

            // Each key is parsed back to an int. A key that isn't a decimal int throws here, while
            // still writing to the buffer, so the store is never opened and nothing is written.
            data.writeShort(Game.savedActors.size());
            Enumeration keys = Game.savedActors.keys();
            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               short[] values = (short[])Game.savedActors.get(key);
               data.writeInt(Integer.parseInt(key));
               data.writeShort(values.length);
               for(int i = 0; i < values.length; ++i) {
                  data.writeShort(values[i]);
               }
            }
         }

         byte[] written = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(name, true);
         // Record ids start at 1. For an empty store and record 1, 0 < 1, so the bytes are added
         // as a new record. Once the store holds a record, record 1 is overwritten with setRecord.
         if(store.getNumRecords() < record) {
            store.addRecord(written, 0, written.length);
         } else {
            store.setRecord(record, written, 0, written.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println("SaveData.save " + name + ": " + e);
      }
   }
}
