package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The map's scripts, dialog lines and the game's variables. A script is a run of shorts in
 * scriptData from scripts[n], each command an opcode and its arguments; jump targets are indices
 * into scriptData:
 *
 * <pre>
 *  0 end                                    back to the game screen
 *  1 dialog mode face pos speaker line      the dialog box (screen 15)
 *  2 option group                           a choice (screen 18)
 *  3 ifOption group value target            jumps unless the choice was value
 *  4 ifVar var value target                 jumps unless the variable is value
 *  5 setVar var value
 *  6 quests list                            the quest list list + 1 (screen 14)
 *  7 setQuest quest from to                 a quest at status from takes status to
 *  8 ifQuest quest status target            jumps unless the quest is at status
 *  9 pan x y                                the camera to (x, y), -1 the player (screen 17)
 * 10 event event host actor onGame          runs an event with the camera on host; actor is
 *                                           disabled at its end; on screen 19, or on the game
 *                                           screen when onGame is not 0 (the script ends)
 * 11 popup type line width                  Game.showPopup with a dialog line
 * 12 map map x y direction run              Game.enterMap
 * 13 save                                   writes the game to both record stores
 * 14 jump target
 * 15 move actor x blocking                  the actor walks to x
 * 16 action actor animation blocking        the actor plays the action
 * </pre>
 */
public final class MapData {
   public static boolean active;
   public static short[] scripts;
   public static short[] scriptData;
   public static String[] dialogTexts;
   public static short[][] dialogSigns;
   public static int[] variables;
   public static byte[] variableTypes;
   public static int pendingActions;
   public static int pendingMoves;
   public static Entity scriptActor;
   static int pc;

   public static final void init() {
      try {
         // Must run before any script or Item.get: Item.get needs Item.names, and a script testing
         // a quest needs QuestData.all.
         DataInputStream data = Loader.common(3);
         variableTypes = new byte[data.readShort()];
         data.readFully(variableTypes);
         // Every variable starts at 0.
         variables = new int[variableTypes.length];
         data = Loader.common(4);
         QuestData.all = new QuestData[data.readShort()];
         for(int i = 0; i < QuestData.all.length; ++i) {
            QuestData q = QuestData.all[i] = new QuestData();
            q.title = data.readUTF();
            q.kind = data.readByte();
            q.description = data.readUTF();
            q.acceptText = data.readUTF();
            q.completeText = data.readUTF();
            q.rewardType = data.readShort();
            q.rewardValue = data.readShort();
            q.bonusType = data.readShort();
            q.bonusValue = data.readShort();
            q.itemId = data.readShort();
            q.itemCount = data.readShort();
            q.equipId = data.readShort();
            q.equipCount = data.readShort();
         }

         // The quest lists follow the quests in the same part, so they can be read only after
         // every quest.
         Quest.all = new Quest[data.readShort()];
         for(int i = 0; i < Quest.all.length; ++i) {
            Quest list = Quest.all[i] = new Quest();
            list.questIds = EntityTypes.readShorts(data, data.readShort());
            list.count = list.questIds.length;
         }

         data = Loader.common(5);
         Item.names = new String[2][];
         for(int kind = 0; kind < 2; ++kind) {
            Item.names[kind] = new String[data.readShort()];
            for(int i = 0; i < Item.names[kind].length; ++i) {
               Item.names[kind][i] = data.readUTF();
            }
         }
      } catch (IOException e) {
         throw new RuntimeException("MapData.init: " + e);
      }
   }

   /** Reads the dialog lines of the map that Loader holds. */
   public static final void load(int map) {
      try {
         // Part 2 of the section that Loader.load read last, so the map's section must be loaded
         // first; map only names the map in the error.
         DataInputStream data = Loader.part(Loader.cache, 2);
         dialogTexts = new String[data.readShort()];
         dialogSigns = new short[dialogTexts.length][];
         for(int i = 0; i < dialogTexts.length; ++i) {
            dialogTexts[i] = data.readUTF();
            dialogSigns[i] = EntityTypes.readShorts(data, data.readShort());
         }
      } catch (IOException e) {
         throw new RuntimeException("MapData.load " + map + ": " + e);
      }
   }

   /** Runs script n of the map for actor, on screen 16. */
   public static final void start(int n, Entity actor) {
      // scripts[n] is the index in scriptData where script n starts.
      pc = scripts[n];
      scriptActor = actor;
      Game.setScreen(16);
   }

   public static final boolean movesDone() {
      // At or below zero counts as done, so an extra decrement cannot hold a script forever.
      return pendingMoves <= 0;
   }

   public static final boolean actionsDone() {
      return pendingActions <= 0;
   }

   /** The actor with this id when it is active, else null. */
   public static final Entity findActor(int id) {
      // An id of -1 gives null; an id past actorIndexById throws.
      return id >= 0 && Game.actorIndexById[id] >= 0 ? Game.actors[Game.actorIndexById[id]] : null;
   }

   private static int next() {
      return scriptData[pc++];
   }

   /**
    * Runs commands until one hands over to another screen. A blocking move or action is waited
    * for first, the world going on meanwhile.
    */
   public static final void runScript() {
      active = true;
      // Only the last actor given a move or action is checked; while it blocks, the script waits
      // and resumes at the same pc on a later call.
      if(scriptActor != null && scriptActor.scriptBlocking && (!movesDone() || !actionsDone())) {
         Game.updateCameraFrame();
         return;
      }

      // A command that sets another screen ends the loop; the tests, setVar, setQuest, jump, save,
      // move and action go straight on to the next command in the same call.
      while(Game.screenId == 16) {
         int op = next();
         switch(op) {
         case 0:
            scriptActor = null;
            Game.setScreen(4);
            break;
         case 1:
            Game.dialogMode = (short)next();
            Game.dialogFace = (short)next();
            Game.dialogPos = (short)next();
            Game.dialogSpeaker = (short)next();
            Game.dialogLine = (short)next();
            Game.setScreen(15);
            break;
         case 2:
            Game.optionGroup = (byte)next();
            Game.setScreen(18);
            break;
         case 3:
         case 4:
         case 8: {
            int index = next();
            int value = next();
            int target = next();
            // Arguments come as index, value, target; an equal value falls through to the next
            // command.
            int actual = op == 3 ? EntityTypes.optionResults[index] : op == 4 ? variables[index] : QuestData.all[index].status;
            if(actual != value) {
               pc = target;
            }
            break;
         }
         case 5:
            // Java evaluates the index before the right side, so the first short is the variable
            // and the second the value.
            variables[next()] = next();
            break;
         case 6:
            Game.questIndex = next() + 1;
            Game.setScreen(14);
            break;
         case 7: {
            QuestData quest = QuestData.all[next()];
            int from = next();
            int to = next();
            // A quest at any other status is left as it is, so running the command twice does not
            // move it back.
            if(quest.status == from) {
               quest.status = to;
            }
            break;
         }
         case 9: {
            int x = next();
            int y = next();
            // Any negative x pans to the player: its position from 8.8 fixed point to pixels, 32
            // pixels above it; the y argument is ignored then.
            if(x < 0) {
               x = Game.player.posX >> 8;
               y = (Game.player.posY >> 8) - 32;
            }

            // Back to 8.8 fixed point, e.g. x 100 gives 25600.
            Game.targetX = x << 8;
            Game.targetY = y << 8;
            Game.setScreen(17);
            break;
         }
         case 10:
            // The four arguments are read in order: event, host, actor, onGame.
            Game.curEvent = next();
            Game.eventHost = Game.getActorById(next());
            Game.eventActorId = next();
            Game.eventStep = -1;
            Game.setScreen(next() != 0 ? 4 : 19);
            break;
         case 11:
            // Arguments are read left to right: type, dialog line, width.
            Game.showPopup((byte)next(), dialogTexts[next()], (short)next());
            break;
         case 12:
            // Read left to right as map, x, y, direction and run.
            Game.enterMap(next(), next(), next(), next(), next() != 0);
            break;
         case 13:
            SaveData.save("CL_GAME_TL", 1);
            SaveData.save("CL_GAME_RL", 1);
            break;
         case 14:
            pc = next();
            break;
         case 15: {
            Entity actor = Game.getActorById(next());
            actor.scriptTargetX = next();
            actor.scriptMoving = true;
            actor.scriptBlocking = next() != 0;
            // The latest moved actor becomes the one whose blocking flag runScript checks.
            scriptActor = actor;
            ++pendingMoves;
            break;
         }
         case 16: {
            Entity actor = Game.getActorById(next());
            actor.applyStateAction(next(), true);
            actor.scriptActing = true;
            actor.scriptBlocking = next() != 0;
            scriptActor = actor;
            ++pendingActions;
            break;
         }
         default:
            // pc - 1 is the index of the unknown opcode.
            throw new IllegalStateException("script op " + op + " at " + (pc - 1));
         }
      }
   }

   /** Gives the player the quest's rewards: stats, then items and equipment. */
   public static final void onQuestRewarded(int questId) {
      QuestData quest = QuestData.all[questId];
      reward(quest.rewardType, quest.rewardValue);
      reward(quest.bonusType, quest.bonusValue);
      // -32768 marks no item or equipment here, and no stat in reward.
      if(quest.itemId != -32768) {
         Item.get((short)1, quest.itemId).count += quest.itemCount;
      }

      if(quest.equipId != -32768) {
         Item.get((short)0, quest.equipId).count += quest.equipCount;
      }
   }

   private static void reward(int type, int value) {
      if(type != -32768) {
         // type is an index into the player's stats.
         Game.player.stats[type] += value;
      }
   }
}
