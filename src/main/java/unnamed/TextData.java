package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The texts of the help and about pages, and the list of the download page.
 */
public final class TextData {
   public static String[] helpTexts;
   public static String[] aboutTexts;
   /** Name and address pairs. */
   public static String[] games;
   public static String[] gameDescriptions;

   public static final void init() {
      helpTexts = new String[]{"【操作说明】\n左右键或4、6键：行走。\n上键或2键：跳跃，空中再按一次为二段跳。\n确认键或5键：攻击；靠近人物时为对话、调查。\n0键：查看当前关卡大地图，再按一次关闭。\n左软键：打开菜单。\n右软键：返回。\n#键：跳过剧情。\n【游戏说明】\n打倒怪物获得经验值，经验值满后升级，生命、攻击和防御随之提高。\n与人物对话可以接受任务，完成任务后回去提交即可获得奖励。\n找到存档点可以保存游戏进度。"};
      aboutTexts = new String[]{"【关于】\n横版动作角色扮演游戏。\n屏幕：240x320。\n版本：1.0。\n感谢您的游玩！"};
      games = new String[0];
      // games is empty and gameDescriptions has a single entry.
      gameDescriptions = new String[]{""};
   }

   /**
    * A new game needs room in the record store for its save.
    */
   public static final boolean checkStart() {
      // Opening with true creates CL_GAME_RL when absent. Any failure counts as no room.
      try {
         RecordStore store = RecordStore.openRecordStore("CL_GAME_RL", true);
         int room = store.getSizeAvailable();
         store.closeRecordStore();
         // Any free byte counts as room; the size of a save is not checked.
         return room > 0;
      } catch (Exception e) {
         return false;
      }
   }
}
