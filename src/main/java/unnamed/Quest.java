package unnamed;

/**
 * The quests a character offers, as indices into QuestData.all.
 */
public final class Quest {
   public static Quest[] all;
   /**
    * Ids are shorts, so only QuestData.all entries 0 to 32767 can be named.
    */
   public short[] questIds;
   public int count;
}
