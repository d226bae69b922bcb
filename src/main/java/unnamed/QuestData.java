package unnamed;

/**
 * A quest. status: 0 not accepted, 1 accepted, 99 done but not handed in, 100 handed in. Reward
 * and bonus types are stat indices (see Entity.stats); -32768 is none.
 */
public final class QuestData {
   public static QuestData[] all;
   /**
    * Saved as one byte and read back with & 255, so a status must stay within 0 to 255.
    */
   public int status;
   public String title;
   public byte kind;
   public String description;
   public String acceptText;
   public String completeText;
   public short rewardType;
   public short rewardValue;
   public short bonusType;
   public short bonusValue;
   public short itemId;
   public short itemCount;
   public short equipId;
   public short equipCount;
}
